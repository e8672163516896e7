package com.caldazo.app

import androidx.compose.runtime.MutableState
import com.caldazo.app.network.AppAppearanceMode
import com.caldazo.app.network.AppearanceSettingsStore

/**
 * Loads the stored appearance mode and pushes it into the observed state.
 */
internal suspend fun loadAppearanceMode(
    activity: MainActivity,
    appearanceMode: MutableState<AppAppearanceMode>
) {
    val mode = AppearanceSettingsStore.load(activity.applicationContext)
    appearanceMode.value = mode
}
