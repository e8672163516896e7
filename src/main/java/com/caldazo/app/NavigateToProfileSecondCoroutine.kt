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
 * Same call as navigateToProfile, also targeting Screen.Profile. Arguments are passed by position,
 * so their order must match navigateTo; change both functions together or they diverge.
 */
internal suspend fun navigateToProfileSecond(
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
