/*
 * Builds the main screen from one UiState snapshot and routes every user input back to the
 * TreniViewModel, either through action objects or through method references. The top-level when
 * picks one of three views in this order: train detail, then help, then the station and train
 * search tabs. Back handlers, the error bar and the about dialog sit outside that choice, so they
 * work whichever view is shown. The station tab also starts a coroutine that reruns with each new
 * state, next to the LazyColumn that shows suggestions, recent trips or trains.
 */
package it.cyronor.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.LazyListScope
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import it.cyronor.R
import it.cyronor.viewmodel.StationListFilter
import it.cyronor.viewmodel.TreniViewModel
import it.cyronor.viewmodel.UiState

/** The screen inside the theme: train detail, help, or the station and train search tabs. */
@Composable
fun CyroNorScreen(vm: TreniViewModel, state: UiState) {
    // The detail back handler runs the same action as the detail screen's onBack.
    BackHandler(state.showDetail, CyroNorAppAction(vm, 0, null))
    // The later BackHandler wins when both are enabled, so this one is turned off while detail is
    // shown; otherwise it would take the back press away from the detail handler.
    BackHandler(state.showHelp && !state.showDetail, CyroNorAppAction(vm, 3, null))
    Surface(Modifier.fillMaxSize(), color = C.bg) {
        Column(Modifier.fillMaxSize()) {
            if (state.isLoading) LinearProgressIndicator(Modifier.fillMaxWidth(), color = C.accent)
            // The error bar sits above whichever view follows, and its action is separate from the
            // train tab's own error bar.
            state.error?.let { MessageBar(it, CyroNorAppAction(vm, 5, null)) }
            val detail = state.trainDetail
            when {
                // If showDetail is true but trainDetail is null, this branch is skipped and the
                // screen falls through to help or the tabs.
                state.showDetail && detail != null -> TrainDetailScreen(
                    detail = detail,
                    isLoading = state.isLoading,
                    onBack = CyroNorAppAction(vm, 0, null),
                    onRefresh = CyroNorAppAction(vm, 1, null),
                ) { code, minute -> openStationBoard(vm, code, minute) }
                state.showHelp -> HelpScreenWrapper(CyroNorAppAction(vm, 3, null))()
                else -> {
                    TopBar(vm, state)
                    // Both tab buttons get weight 1f, so they split the row equally around the 8dp
                    // spacer.
                    Row(Modifier.padding(horizontal = 8.dp, vertical = 4.dp)) {
                        TabButton(
                            text = stringResource(R.string.tab_stations),
                            active = state.mode != "train",
                            onClick = TrainSearchTabAction(vm, 0),
                            modifier = Modifier.weight(1f),
                        )
                        Spacer(Modifier.width(8.dp))
                        TabButton(
                            text = stringResource(R.string.tab_trains),
                            active = state.mode == "train",
                            onClick = TrainSearchTabAction(vm, 1),
                            modifier = Modifier.weight(1f),
                        )
                    }
                    if (state.mode == "train") {
                        state.trainError?.let { MessageBar(it, CyroNorAppAction(vm, 6, null)) }
                        TrainTab(vm, state)
                    } else {
                        StationTab(vm, state)
                    }
                }
            }
        }
        // The dialog is drawn inside the Surface after the Column, so it covers any of the three
        // views.
        if (state.showAboutDialog) AboutDialog(CyroNorAppAction(vm, 4, null))
    }
}

@Composable
private fun TopBar(vm: TreniViewModel, state: UiState) {
    // Title, help, theme, font size and about controls in one row; the title's weight pushes the
    // buttons to the end.
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .padding(start = 16.dp, end = 4.dp, top = 4.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = stringResource(R.string.app_name),
            color = C.text,
            fontSize = 20.sp,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.weight(1f),
        )
        // stringResource is composable and the semantics block is not, so the description is
        // resolved here and captured.
        val cdHelp = stringResource(R.string.cd_help)
        IconButton(
            onClick = CyroNorAppAction(vm, 2, null),
            modifier = Modifier.semantics { contentDescription = cdHelp },
            content = questionMarkText,
        )
        val cdTheme = stringResource(R.string.cd_theme)
        IconButton(
            onClick = TrainSearchTabAction(vm, 8),
            modifier = Modifier.semantics { contentDescription = cdTheme },
        ) {
            // The icon shows the theme the button switches to, not the current one.
            Text(if (state.isDarkTheme) "☀️" else "🌙", fontSize = 16.sp)
        }
        FontSizeButtonWrapper(0, state.fontSizeOption, StationSearchReference(2, vm))()
        val cdAbout = stringResource(R.string.cd_about)
        IconButton(
            onClick = TrainSearchTabAction(vm, 9),
            modifier = Modifier.semantics { contentDescription = cdAbout },
        ) {
            Text("ℹ️", fontSize = 16.sp)
        }
    }
}

/**
 * Station board tab: start and destination fields, swap, time and refresh controls, a
 * departures/arrivals switch, and one list for suggestions, recent trips and trains.
 */
@Composable
private fun StationTab(vm: TreniViewModel, state: UiState) {
    val listState = rememberLazyListState()
    // The effect is keyed on the whole state, so every new UiState cancels the running
    // loadMoreStationTrains and starts it again with the latest state and scroll position.
    LaunchedEffect(listState, state) { loadMoreStationTrains(state, listState, vm) }
    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        OutlinedTextField(
            value = state.stationQuery,
            onValueChange = vm::stationQueryChanged,
            modifier = Modifier.fillMaxWidth(),
            placeholder = stationSearchPlaceholder,
            leadingIcon = { Text("🚉") },
            trailingIcon = {
                if (state.stationQuery.isNotEmpty()) StationSearchTabIconButton(vm, 0).Content()
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onStationPrimaryAction(state, vm) }),
        )
        Spacer(Modifier.height(4.dp))
        OutlinedTextField(
            value = state.destinationQuery,
            onValueChange = vm::destinationQueryChanged,
            modifier = Modifier.fillMaxWidth(),
            placeholder = { Text(stringResource(R.string.destination_hint)) },
            leadingIcon = { Text("🏁") },
            trailingIcon = {
                if (state.destinationQuery.isNotEmpty()) StationSearchTabIconButton(vm, 1).Content()
            },
            singleLine = true,
            keyboardOptions = KeyboardOptions(imeAction = ImeAction.Search),
            keyboardActions = KeyboardActions(onSearch = { onDestinationPrimaryAction(state, vm) }),
        )
        Row(verticalAlignment = Alignment.CenterVertically) {
            TextButton(
                onClick = TrainSearchTabAction(vm, 2),
                enabled = state.selectedStation != null && state.selectedDestination != null,
                content = swapStationsButtonContent,
            )
            Spacer(Modifier.weight(1f))
            FontSizeButtonWrapper(1, state.timeOverride, StationSearchReference(0, vm))()
            IconButton(
                onClick = TrainSearchTabAction(vm, 5),
                enabled = state.selectedStation != null,
                content = refreshIcon,
            )
        }
        Row {
            TabButton(
                text = stringResource(R.string.departures),
                active = state.filter == StationListFilter.DEPARTURES,
                onClick = TrainSearchTabAction(vm, 3),
                modifier = Modifier.weight(1f),
            )
            Spacer(Modifier.width(8.dp))
            TabButton(
                text = stringResource(R.string.arrivals),
                active = state.filter == StationListFilter.ARRIVALS,
                onClick = TrainSearchTabAction(vm, 4),
                modifier = Modifier.weight(1f),
            )
        }
        // The spinner takes precedence: the "verification unavailable" note shows only once
        // checking has finished and a destination is set.
        if (state.isCheckingStops) {
            Row(Modifier.padding(8.dp), verticalAlignment = Alignment.CenterVertically) {
                CircularProgressIndicator(Modifier.size(14.dp), color = C.accent, strokeWidth = 2.dp)
                Spacer(Modifier.width(8.dp))
                Text(stringResource(R.string.checking_stops), color = C.muted, fontSize = 13.sp)
            }
        } else if (state.selectedDestination != null && state.stopVerificationUnavailable) {
            Text(
                text = stringResource(R.string.verification_unavailable),
                color = C.orange,
                fontSize = 13.sp,
                modifier = Modifier.padding(8.dp),
            )
        }
        LazyColumn(Modifier.weight(1f).fillMaxWidth(), state = listState) {
            stationSuggestionsContent(state, vm)
            destinationSuggestionsContent(state, vm)
            // Recent trips are listed only before a start station is chosen; after that the list
            // shows trains.
            if (state.selectedStation == null) {
                recentTripsContent(state, vm)
            } else {
                // For example, with a destination chosen, checking finished, 12 station trains and
                // 0 displayed, the "no matching trains" note is shown; while checking, no note
                // appears even if none are displayed yet.
                val filtered = state.selectedDestination != null && !state.isCheckingStops
                if (filtered && state.displayedTrains.isEmpty() && state.stationTrains.isNotEmpty()) {
                    item { Note(R.string.no_matching_trains) }
                }
                displayedTrainsContent(state, vm)
            }
        }
    }
}

private fun LazyListScope.recentTripsContent(state: UiState, vm: TreniViewModel) {
    // Leaves the list empty when there are no recent trips or when station suggestions are
    // showing, so the two never appear together.
    if (state.recentTrips.isEmpty() || state.stationSuggestions.isNotEmpty()) return
    item { Note(R.string.recent_trips) }
    items(state.recentTrips) { trip ->
        TextButton(onClick = CyroNorAppAction(vm, 7, trip)) {
            // Each row is labelled "origin → destination" from the trip's two station names.
            with(TabButtonContent(1, "${trip.origin.name} → ${trip.destination.name}")) { Content() }
        }
    }
}

@Composable
private fun TrainTab(vm: TreniViewModel, state: UiState) {
    Column(Modifier.fillMaxSize().padding(horizontal = 8.dp)) {
        OutlinedTextField(
            value = state.trainQuery,
            onValueChange = vm::trainQueryChanged,
            modifier = Modifier.fillMaxWidth(),
            placeholder = trainNumberPlaceholder,
            leadingIcon = { Text("🚆") },
            singleLine = true,
            keyboardOptions = KeyboardOptions(
                keyboardType = KeyboardType.Number,
                imeAction = ImeAction.Search,
            ),
            keyboardActions = KeyboardActions(onSearch = { onTrainPrimaryAction(state, vm) }),
        )
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            trainSuggestionsContent(state, vm)
            // Recent trains show only when there are no suggestions and at least one recent train
            // exists.
            if (state.trainSuggestions.isEmpty() && state.recentTrains.isNotEmpty()) {
                item { Note(R.string.recent_trains) }
                items(state.recentTrains) { s -> TrainSuggestionItem(s) { vm.recentTrainSelected(s) } }
            }
        }
    }
}

@Composable
private fun Note(textRes: Int) {
    Text(
        text = stringResource(textRes),
        color = C.muted,
        fontSize = 13.sp,
        fontWeight = FontWeight.Bold,
        modifier = Modifier.padding(12.dp),
    )
}
