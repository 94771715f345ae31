/*
 * Loads dashboard stats for a period from StatsRepository and exposes them as a read-only
 * StateFlow of StatsUiState. Construction starts a DAY load at once. selectPeriod and retry both
 * go through load, which marks loading, cancels the previous job, and then writes either the stats
 * or an error. The factory builds instances for a ViewModelProvider.
 */
package com.welromex.dbs.mobile.ui.stats

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import androidx.lifecycle.viewModelScope
import androidx.lifecycle.viewmodel.initializer
import androidx.lifecycle.viewmodel.viewModelFactory
import com.welromex.dbs.mobile.data.repo.StatsPeriod
import com.welromex.dbs.mobile.data.repo.StatsRepository
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class StatsViewModel(private val statsRepository: StatsRepository) : ViewModel() {
    private val _uiState = MutableStateFlow(StatsUiState())
    val uiState: StateFlow<StatsUiState> = _uiState.asStateFlow()
    private var loadJob: Job? = null

    init { load(StatsPeriod.DAY) }

    fun selectPeriod(period: StatsPeriod) {
        // load sets the period before the request but keeps the old stats. So while a load for
        // this period is in flight with earlier stats present, selecting it again does nothing.
        if (period == _uiState.value.period && _uiState.value.stats != null) return
        load(period)
    }

    /**
     * This reuses the stored period, which load has already set to the period that failed.
     */
    fun retry() = load(_uiState.value.period)

    private fun load(period: StatsPeriod) {
        // Setting the period first lets the UI and retry see the new period immediately. The old
        // stats stay until success or failure replaces them.
        _uiState.value = _uiState.value.copy(period = period, isLoading = true, error = null)
        // A newer load cancels the one in flight, so an older period's result can't land over it.
        loadJob?.cancel()
        loadJob = viewModelScope.launch {
            statsRepository.load(period)
                .onSuccess { _uiState.value = _uiState.value.copy(stats = it, isLoading = false) }
                .onFailure { t ->
                    // The stats are dropped too: they belong to the period before, and without them
                    // reselecting this period loads it again.
                    _uiState.value = _uiState.value.copy(
                        stats = null,
                        isLoading = false,
                        error = t.message ?: "Couldn't load stats. Check your connection.",
                    )
                }
        }
    }

    /**
     * Only the message is cleared; after a failure the stats stay null until a new load succeeds.
     */
    fun dismissError() { _uiState.value = _uiState.value.copy(error = null) }

    companion object {
        /**
         * Each instance the factory builds shares the one statsRepository passed in here.
         */
        fun factory(statsRepository: StatsRepository): ViewModelProvider.Factory = viewModelFactory {
            initializer { StatsViewModel(statsRepository) }
        }
    }
}
