package it.cyronor.ui

import androidx.compose.foundation.text.KeyboardActionScope
import androidx.lifecycle.viewModelScope
import it.cyronor.api.ViaggiaTrenoApi.TrainSuggestion
import it.cyronor.viewmodel.SelectRecentTrain
import it.cyronor.viewmodel.TreniViewModel
import it.cyronor.viewmodel.UiState
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch

// Keyboard actions: a single suggestion left is selected directly
internal fun KeyboardActionScope.onTrainPrimaryAction(state: UiState, vm: TreniViewModel) {
    // With zero or several suggestions the key does nothing.
    if (state.trainSuggestions.size == 1) {
        vm.selectTrain(state.trainSuggestions[0])
    }
}

internal fun KeyboardActionScope.onStationPrimaryAction(state: UiState, vm: TreniViewModel) {
    if (state.stationSuggestions.size == 1) {
        vm.selectStation(state.stationSuggestions[0])
    }
}

internal fun KeyboardActionScope.onDestinationPrimaryAction(state: UiState, vm: TreniViewModel) {
    if (state.destinationSuggestions.size == 1) {
        vm.selectDestination(state.destinationSuggestions[0])
    }
}

internal fun TreniViewModel.recentTrainSelected(suggestion: TrainSuggestion) {
    // The train tab and loading flag are set before the lookup, so the switch shows at once;
    // today's run of the saved train is then looked up on the IO dispatcher.
    _state.value = _state.value.copy(
        isLoading = true,
        mode = "train"
    )
    viewModelScope.launch(Dispatchers.IO) {
        SelectRecentTrain(suggestion, this@recentTrainSelected).invoke()
    }
}
