package com.caldazo.app

import androidx.compose.runtime.MutableState
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.models.Qwest
import com.caldazo.app.navigation.Screen
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.QwestDraftStore
import com.caldazo.app.network.RetrofitClient
import com.caldazo.app.network.ServerSettingsStore
import com.caldazo.app.viewmodel.AdminAccessViewModel
import com.caldazo.app.viewmodel.JuneQwestViewModel
import com.caldazo.app.viewmodel.MyQwestsViewModel
import com.caldazo.app.viewmodel.ProfileViewModel
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import com.caldazo.app.viewmodel.QwestEngagementViewModel
import com.caldazo.app.viewmodel.RewardsViewModel
import kotlinx.coroutines.delay

internal suspend fun startup(
    activity: MainActivity,
    qwestBuilderViewModel: QwestBuilderViewModel,
    myQwestsViewModel: MyQwestsViewModel,
    profileViewModel: ProfileViewModel,
    adminAccessViewModel: AdminAccessViewModel,
    juneQwestViewModel: JuneQwestViewModel,
    rewardsViewModel: RewardsViewModel,
    qwestEngagementViewModel: QwestEngagementViewModel,
    selectedQwest: MutableState<Qwest?>,
    selectedMyQwest: MutableState<MyQwestItem?>,
    selectedBuilderQwest: MutableState<Qwest?>,
    currentScreen: MutableState<Screen>,
    pendingBetaInviteToken: MutableState<String?>,
    authChecked: MutableState<Boolean>,
    showSplash: MutableState<Boolean>
) {
    // Saved environment and stores are set up first, so AuthTokenStore is initialized before
    // hasToken is queried below.
    ServerSettingsStore.applySavedEnvironment(activity.applicationContext)
    QwestDraftStore.initialize(activity.applicationContext)
    AuthTokenStore.initialize(activity.applicationContext)
    // Registered before the token check, so the refresh below already runs with this sign-out
    // handler in place.
    RetrofitClient.setUnauthorizedHandler {
        MainActivity.signOut(
            activity = activity,
            myQwestsViewModel = myQwestsViewModel,
            profileViewModel = profileViewModel,
            adminAccessViewModel = adminAccessViewModel,
            juneQwestViewModel = juneQwestViewModel,
            rewardsViewModel = rewardsViewModel,
            qwestBuilderViewModel = qwestBuilderViewModel,
            qwestEngagementViewModel = qwestEngagementViewModel,
            selectedQwest = selectedQwest,
            selectedMyQwest = selectedMyQwest,
            selectedBuilderQwest = selectedBuilderQwest,
            currentScreen = currentScreen
        )
    }
    if (AuthTokenStore.hasToken()) {
        MainActivity.refreshUserData(
            myQwestsViewModel = myQwestsViewModel,
            profileViewModel = profileViewModel,
            adminAccessViewModel = adminAccessViewModel,
            rewardsViewModel = rewardsViewModel,
            qwestEngagementViewModel = qwestEngagementViewModel
        )
        val token = pendingBetaInviteToken.value
        // A pending invite is only redeemed when a token exists. The screen switches to
        // BetaTestQwests at once, and both callbacks clear the token and stay there, so a failed
        // redemption lands on the same screen.
        if (token != null) {
            currentScreen.value = Screen.BetaTestQwests
            qwestBuilderViewModel.redeemBetaInvitation(
                token = token,
                onSuccess = { _ ->
                    pendingBetaInviteToken.value = null
                    currentScreen.value = Screen.BetaTestQwests
                },
                onError = { _ ->
                    pendingBetaInviteToken.value = null
                    currentScreen.value = Screen.BetaTestQwests
                }
            )
        } else {
            currentScreen.value = Screen.Home
        }
    } else {
        // Without a token, the pending invite token is left as it is.
        currentScreen.value = Screen.Login
    }
    // Set only after currentScreen has been chosen.
    authChecked.value = true
    if (AuthTokenStore.hasToken()) {
        activity.inspectPurchasesReadOnly()
    }
    // Keep the splash screen up for a moment before hiding it
    delay(2000)
    // Hidden 2000 ms after the screen is decided, whatever the auth outcome.
    showSplash.value = false
}
