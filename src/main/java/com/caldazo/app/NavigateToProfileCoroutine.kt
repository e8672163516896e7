package com.caldazo.app

import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldazo.app.models.AdminAccessResponse
import com.caldazo.app.navigation.Screen
import com.caldazo.app.viewmodel.MyQwestsViewModel
import com.caldazo.app.viewmodel.ProfileViewModel
import com.caldazo.app.viewmodel.QwestEngagementViewModel
import com.caldazo.app.viewmodel.RewardsViewModel

/**
 * Delegates to MainActivity.navigateTo with Screen.Profile as the target. Arguments are passed by
 * position, so their order must match navigateTo's parameter list.
 */
internal suspend fun navigateToProfile(
    myQwestsViewModel: MyQwestsViewModel,
    qwestEngagementViewModel: QwestEngagementViewModel,
    profileViewModel: ProfileViewModel,
    rewardsViewModel: RewardsViewModel,
    adminAccess: State<AdminAccessResponse>,
    currentScreen: MutableState<Screen>
) = MainActivity.navigateTo(
    myQwestsViewModel,
    qwestEngagementViewModel,
    profileViewModel,
    rewardsViewModel,
    adminAccess,
    currentScreen,
    Screen.Profile
)
