/*
 * Starts the app by setting the activity's Compose content to appContent when the activity is
 * created.
 */
package it.cyronor

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import it.cyronor.ui.appContent

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent(content = appContent)
    }
}
