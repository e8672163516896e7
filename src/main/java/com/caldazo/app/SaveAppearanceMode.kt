package com.caldazo.app

import com.caldazo.app.network.AppAppearanceMode
import com.caldazo.app.network.AppearanceSettingsStore

internal suspend fun saveAppearanceMode(
    activity: MainActivity,
    mode: AppAppearanceMode
) {
    // Passes the application context so the store is not handed the activity itself.
    AppearanceSettingsStore.save(activity.applicationContext, mode)
}
