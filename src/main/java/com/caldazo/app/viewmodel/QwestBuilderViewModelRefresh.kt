package com.caldazo.app.viewmodel

import com.caldazo.app.network.RetrofitClient

private suspend fun QwestBuilderViewModel.refreshQwestSilently(qwestId: Int) {
    try {
        val updatedQwest = RetrofitClient.qwestApi.getBuilderQwest(qwestId)
        _selectedQwest.value = updatedQwest
        // Swaps in the fresh copy by id at the same position; other entries stay as they were.
        _qwests.value = _qwests.value.map { qwest ->
            if (qwest.id == updatedQwest.id) updatedQwest else qwest
        }
    } catch (_: Exception) {
        // Failures of this background refresh are ignored.
    }
}
