/*
 * Implements three one-argument callbacks in one class, with classId choosing the branch in
 * invoke. Branch 0 stores a time override and reloads the station board when a station is
 * selected. Branch 1 handles a text-field key event, committing printable characters with dead-key
 * accents combined, or running the mapped key command. Any other id stores a font size option and
 * persists it. Whatever the class reports as its reflective name and signature, the behaviour
 * comes only from the branches in invoke.
 */
@file:Suppress("INVISIBLE_MEMBER", "INVISIBLE_REFERENCE")

package it.cyronor.ui

import android.view.KeyCharacterMap
import android.view.KeyEvent
import androidx.compose.foundation.text.TextFieldKeyInput
import androidx.compose.foundation.text.selection.TextFieldPreparedSelection
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.input.CommitTextCommand
import it.cyronor.viewmodel.FontSizeOption
import it.cyronor.viewmodel.TreniViewModel
import java.util.Date
import kotlin.jvm.internal.FunctionReferenceImpl
import kotlin.jvm.internal.Ref

/**
 * Bound function reference; [classId] selects the target:
 *   1 -> TextFieldKeyInput.process
 *   2 -> TreniViewModel.setFontSizeOption
 *   otherwise -> TreniViewModel.setTimeOverride
 */
class StationSearchReference(private val classId: Int, receiver: Any?) : FunctionReferenceImpl(
    1, receiver, if (classId == 1) androidx.compose.foundation.text.TextFieldKeyInput::class.java else TreniViewModel::class.java, if (classId == 1) "process" else if (classId == 2) "setFontSizeOption" else "setTimeOverride", if (classId ==
    1
) "process-ZmokQxo(Landroid/view/KeyEvent;)Z"
    else if (classId == 2) "setFontSizeOption(Lit/cyronor/viewmodel/FontSizeOption;)V" else "setTimeOverride(Ljava/util/Date;)V", 0), (Any?) -> Any? {
    override fun invoke(argument: Any?): Any? {
        if (classId == 0) {
            val model = this.receiver as TreniViewModel
            model._state.value = model._state.value.copy(timeOverride = argument as Date?)
            // With no station selected the override is only stored; it takes effect on the next
            // board load.
            if (model._state.value.selectedStation != null) {
                model.loadStationTrains()
            }
            return Unit
        } else if (classId == 1) {
            val composeKeyEvent = argument as androidx.compose.ui.input.key.KeyEvent
            val keyEvent = composeKeyEvent.nativeKeyEvent
            val textFieldKeyInput = this.receiver as TextFieldKeyInput
            var commitTextCommand: CommitTextCommand? = null
            // Only key-down events with a printable character commit text; keys with no character
            // report unicodeChar 0, which counts as a control character, so they are skipped.
            if (keyEvent.action == KeyEvent.ACTION_DOWN && !Character.isISOControl(keyEvent.unicodeChar)) {
                val keyCombiner = textFieldKeyInput.keyCombiner
                val unicodeChar = keyEvent.unicodeChar
                // A combining-accent key commits nothing itself; its accent is saved in the key
                // combiner for the next key.
                val codePoint: Int? = if ((unicodeChar and KeyCharacterMap.COMBINING_ACCENT) != 0) {
                    // Dead key: remember the accent and combine it with the next key
                    keyCombiner.deadKeyCode = unicodeChar and KeyCharacterMap.COMBINING_ACCENT_MASK
                    null
                } else {
                    val deadKeyCode = keyCombiner.deadKeyCode
                    if (deadKeyCode != null) {
                        keyCombiner.deadKeyCode = null
                        // getDeadChar returns 0 when the accent does not combine with the key; the
                        // key's own character is then used and the saved accent is dropped.
                        KeyCharacterMap.getDeadChar(deadKeyCode, unicodeChar).takeIf { it != 0 } ?: unicodeChar
                    } else {
                        unicodeChar
                    }
                }
                if (codePoint != null) {
                    // The new text replaces the current selection and the caret moves past it.
                    commitTextCommand = CommitTextCommand(StringBuilder().appendCodePoint(codePoint).toString(), 1)
                }
            }
            val preparedSelectionState = textFieldKeyInput.preparedSelectionState
            val editable = textFieldKeyInput.editable
            var consumed = false
            // A printable key in a read-only field is not consumed, and the key-mapping branch is
            // not tried.
            if (commitTextCommand != null) {
                if (editable) {
                    with(textFieldKeyInput) { listOf(commitTextCommand).apply() }
                    // The cached horizontal caret position is cleared because typing moved the
                    // caret.
                    preparedSelectionState.cachedX = null
                    consumed = true
                }
            } else if (composeKeyEvent.type == KeyEventType.KeyDown) {
                val keyCommand = textFieldKeyInput.keyMapping.map(composeKeyEvent)
                // Unmapped keys, and editing commands in a read-only field, report the event as
                // not consumed.
                if (keyCommand == null || (keyCommand.editsText && !editable)) {
                    return consumed
                }
                val ref = Ref.BooleanRef()
                // Starts as consumed; process may set it false. Its value is what this
                // branch returns.
                ref.element = true
                val executeCommand: (TextFieldPreparedSelection) -> Unit = { preparedSelection ->
                    // The library runs the command inside its public process, on its own prepared
                    // selection, and reports whether the event was consumed.
                    ref.element = textFieldKeyInput.process(composeKeyEvent)
                }
                val textLayoutState = textFieldKeyInput.state
                val textLayoutResult = textLayoutState.layoutResult
                val offsetMapping = textFieldKeyInput.offsetMapping
                val value = textFieldKeyInput.value
                // Built from the current value, layout result and offset mapping; onValueChange
                // below fires only if its text or selection then differs from value.
                val textFieldPreparedSelection = TextFieldPreparedSelection(
                    value, offsetMapping, textLayoutResult, preparedSelectionState
                )
                executeCommand(textFieldPreparedSelection)
                if (textFieldPreparedSelection.selection != value.selection ||
                    textFieldPreparedSelection.annotatedString != value.annotatedString
                ) {
                    val newValue = value.copy(
                        annotatedString = textFieldPreparedSelection.annotatedString,
                        selection = textFieldPreparedSelection.selection
                    )
                    textFieldKeyInput.onValueChange.invoke(newValue)
                }
                val textUndoManager = textFieldKeyInput.undoManager
                if (textUndoManager != null) {
                    // Forces the next edit into a separate undo snapshot after a key command.
                    textUndoManager.forceNextSnapshot()
                }
                // Returns what process reported, not whether the value changed.
                return ref.element
            }
            return consumed
        } else {
            val option = argument as FontSizeOption
            val model = this.receiver as TreniViewModel
            model._state.value = model._state.value.copy(fontSizeOption = option)
            // Persisted under "font_size_option" as the enum constant's name, so reading it back
            // relies on the same constant names.
            model.prefs.edit().putString("font_size_option", option.name).apply()
            return Unit
        }
    }
}
