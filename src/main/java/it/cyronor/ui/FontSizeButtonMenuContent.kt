/*
 * Builds the dropdown items for picking a font size; the selection callback, the option to
 * highlight and the menu's open flag all come from the caller, which owns the menu state.
 */
package it.cyronor.ui

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.text.font.FontWeight
import it.cyronor.viewmodel.FontSizeOption

/** Entries of the font size menu: one item per option; clicking one selects it and closes the menu. */
class FontSizeButtonMenuContent(onSelect: (FontSizeOption) -> Unit, current: FontSizeOption, expanded: MutableState<Boolean>) {
    private val onSelect: (FontSizeOption) -> Unit = onSelect
    /**
     * Only affects rendering: the entry equal to this value is drawn bold.
     */
    private val current: FontSizeOption = current
    /**
     * Shared with the menu host; setting it to false after onSelect is what closes the menu.
     */
    private val expanded: MutableState<Boolean> = expanded

    @Composable
    operator fun invoke(scope: ColumnScope) {
        for (option in FontSizeOption.entries) {
            DropdownMenuItem(
                text = { Text(option.name, fontWeight = if (option == current) FontWeight.Bold else FontWeight.Normal) },
                onClick = {
                    onSelect(option)
                    expanded.value = false
                },
            )
        }
    }
}
