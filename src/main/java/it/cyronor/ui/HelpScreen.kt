/*
 * Shows the help page and the about dialog. HelpScreen walks HELP_SECTIONS in order and renders
 * each pair as a title followed by a body. HelpTitle and HelpBody carry the styling for those two
 * kinds of text. The about dialog gets a single callback that runs both when it is dismissed and
 * when OK is pressed.
 */
package it.cyronor.ui

import androidx.annotation.StringRes
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cyronor.R

// Title and body of each help section, in order.
private val HELP_SECTIONS = listOf(
    R.string.help_board_title to R.string.help_board_body,
    R.string.help_destination_title to R.string.help_destination_body,
    R.string.help_time_title to R.string.help_time_body,
    R.string.help_train_title to R.string.help_train_body,
    R.string.help_detail_title to R.string.help_detail_body,
    R.string.help_settings_title to R.string.help_settings_body,
)

@Composable
fun HelpScreen(onBack: () -> Unit) {
    // verticalScroll comes before padding, so the 16dp padding scrolls with the content instead of
    // staying fixed at the edges.
    Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(16.dp)) {
        TextButton(onClick = onBack, content = secondBackButtonContent)
        Text(stringResource(R.string.help_title), color = C.text, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        for ((title, body) in HELP_SECTIONS) {
            // The second argument is 1 for each section title and 0 for each body, so every pair
            // renders in title-then-body order.
            HelpTextLambda(title, 1)()
            HelpTextLambda(body, 0)()
        }
    }
}

@Composable
fun HelpTitle(@StringRes textRes: Int) {
    // The 16dp top padding separates each section from the body above it, and 4dp keeps the title
    // close to its own body.
    Text(
        stringResource(textRes), color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(top = 16.dp, bottom = 4.dp),
    )
}

@Composable
fun HelpBody(@StringRes textRes: Int) {
    Text(stringResource(textRes), color = C.muted, fontSize = 14.sp, lineHeight = 20.sp)
}

@Composable
fun AboutDialog(onDismiss: () -> Unit) {
    // Tapping outside the dialog and pressing OK both call onDismiss, so both close it the same
    // way.
    AlertDialog(
        onDismissRequest = onDismiss,
        confirmButton = { TextButton(onClick = onDismiss, content = okButtonContent) },
        title = { Text(stringResource(R.string.about_title), color = C.text) },
        text = { Text(stringResource(R.string.about_text), color = C.muted) },
        containerColor = C.card,
    )
}
