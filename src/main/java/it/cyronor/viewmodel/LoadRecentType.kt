package it.cyronor.viewmodel

import com.google.gson.reflect.TypeToken

/** Gson type token for the persisted recents list. */
class LoadRecentType : TypeToken<List<Any>>()
