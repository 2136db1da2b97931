/*
 * Holds fixed pieces of Compose UI as top-level composable lambdas: text glyphs, icons, search
 * placeholders, button contents, a list loading row and the app root. Each val is initialised
 * once, so every caller passes the same lambda instance into a slot parameter instead of building
 * a new lambda each time. Labels and content descriptions come from string resources. Tints come
 * from `C`.
 */
package it.cyronor.ui

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.Close
import androidx.compose.material.icons.filled.Refresh
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cyronor.R

/**
 * No colour is passed, so Material3 `Text` uses the colour from its style or the surrounding
 * content colour.
 */
internal val questionMarkText: @Composable () -> Unit = {
    Text("\u2753", fontSize = 16.sp)
}

internal val textSizeGlyph: @Composable () -> Unit = {
    Text("Aa", color = C.text, fontSize = 16.sp, fontWeight = FontWeight.Bold)
}

/**
 * Same glyph as `removeFilterIcon`, but a different content description, so screen readers name
 * each action differently.
 */
internal val clearIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cd_clear), tint = C.muted)
}

internal val stationSearchPlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.station_search_hint))
}

internal val removeFilterIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Close, contentDescription = stringResource(R.string.cd_remove_filter), tint = C.muted)
}

/**
 * The `RowScope` receiver matches the content slot of Material3 buttons, so the lambda can be
 * passed straight in as button content.
 */
internal val swapStationsButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.swap_stations), color = C.accent, fontSize = 12.sp)
}

internal val refreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.cd_refresh), tint = C.accent)
}

// Centered spinner shown as a list item while more content loads
internal val loadingItem: @Composable LazyItemScope.() -> Unit = {
    Box(
        modifier = Modifier.fillMaxWidth().padding(16.dp),
        contentAlignment = Alignment.Center
    ) {
        // The `LazyItemScope` receiver lets this lambda be passed as a lazy list item. The
        // full-width Box centres the 20dp spinner whatever the list's width.
        CircularProgressIndicator(
            modifier = Modifier.size(20.dp),
            color = C.accent,
            strokeWidth = 2.dp
        )
    }
}

internal val trainNumberPlaceholder: @Composable () -> Unit = {
    Text(stringResource(R.string.train_number_hint))
}

/**
 * At 16dp it is drawn smaller than the default 24dp Material icon size, to fit beside a compact
 * time field.
 */
internal val resetToNowIcon: @Composable () -> Unit = {
    Icon(
        Icons.Default.Close,
        contentDescription = stringResource(R.string.cd_reset_to_now),
        modifier = Modifier.size(16.dp),
        tint = C.muted
    )
}

internal val cancelButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.cancel), color = C.muted)
}

internal val okButtonContent: @Composable RowScope.() -> Unit = {
    Text(stringResource(R.string.ok), color = C.accent)
}

/**
 * The content description is null because the `Text` beside the icon already gives the accessible
 * label. The 4dp spacer keeps the arrow off the text.
 */
internal val backButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = null, tint = C.text)
    Spacer(Modifier.width(4.dp))
    Text(stringResource(R.string.back), color = C.text)
}

internal val secondBackButtonContent: @Composable RowScope.() -> Unit = {
    Icon(Icons.Default.ArrowBack, contentDescription = null, tint = C.text)
    Spacer(Modifier.width(4.dp))
    Text(stringResource(R.string.back), color = C.text)
}

internal val secondRefreshIcon: @Composable () -> Unit = {
    Icon(Icons.Default.Refresh, contentDescription = stringResource(R.string.cd_refresh), tint = C.accent)
}

/**
 * Wraps the root composable so it can be passed wherever a no-argument composable lambda is
 * expected.
 */
internal val appContent: @Composable () -> Unit = {
    CyroNorApp()
}
