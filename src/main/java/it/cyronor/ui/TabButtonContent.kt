/*
 * Supplies the label of a tab button, with its size and prefix chosen by kind.
 */
package it.cyronor.ui

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.unit.sp

class TabButtonContent(
    private val kind: Int,
    private val text: String
) {
    @Composable
    fun RowScope.Content() {
        // Kind 0 uses 13sp, kind 1 uses 12sp, and any other kind adds a clock prefix at 13sp.
        when (kind) {
            0 -> Text(text = text, fontSize = 13.sp)
            1 -> Text(text = text, fontSize = 12.sp)
            else -> Text(text = "🕐 $text", fontSize = 13.sp)
        }
    }
}
