package com.caldazo.app

import androidx.activity.ComponentActivity
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import com.caldazo.app.billing.GooglePlayBillingManager
import com.caldazo.app.models.AdminAccessResponse
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.models.ProfileResponse
import com.caldazo.app.models.Qwest
import com.caldazo.app.navigation.Screen
import com.caldazo.app.screens.BetaTestQwestsScreen
import com.caldazo.app.screens.ExploreScreen
import com.caldazo.app.screens.HomeScreen
import com.caldazo.app.screens.MyQwestsScreen
import com.caldazo.app.screens.ProfileScreen
import com.caldazo.app.screens.QwestBuilderScreen
import com.caldazo.app.screens.QwestEditorScreen
import com.caldazo.app.screens.QwestGuideScreen
import com.caldazo.app.screens.RewardsScreen
import com.caldazo.app.screens.StoreCreditScreen
import com.caldazo.app.viewmodel.AdminAccessViewModel
import com.caldazo.app.viewmodel.JuneQwestViewModel
import com.caldazo.app.viewmodel.MyQwestsViewModel
import com.caldazo.app.viewmodel.ProfileViewModel
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import com.caldazo.app.viewmodel.QwestEngagementViewModel
import com.caldazo.app.viewmodel.RewardsViewModel

class MainActivity : ComponentActivity() {
    /**
     * Must be assigned before the StoreCredit screen is composed; reading it earlier throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var billingManager: GooglePlayBillingManager

    // Shows the screen chosen by the current navigation state and wires view models and callbacks into it.
    @Composable
    private fun mainContent(
        myQwestsViewModel: MyQwestsViewModel,
        qwestEngagementViewModel: QwestEngagementViewModel,
        profileViewModel: ProfileViewModel,
        rewardsViewModel: RewardsViewModel,
        adminAccessState: State<AdminAccessResponse?>,
        qwestBuilderViewModel: QwestBuilderViewModel,
        activity: MainActivity,
        adminAccessViewModel: AdminAccessViewModel,
        juneQwestViewModel: JuneQwestViewModel,
        screen: MutableState<Screen>,
        selectedQwest: MutableState<Qwest?>,
        qwestOrigin: MutableState<Screen>,
        browseOrigin: MutableState<Screen>,
        selectedMyQwestItem: MutableState<MyQwestItem?>,
        profileState: State<ProfileResponse?>,
        editingQwest: MutableState<Qwest?>,
        innerPadding: PaddingValues,
    ) {
        // Content is inset by innerPadding so screens start inside the area the caller leaves
        // free.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // Reading screen.value here subscribes this composable, so setting screen recomposes
            // and swaps the displayed screen. Any Screen not listed falls to the else branch and
            // leaves the box empty.
            when (screen.value) {
                // Arguments are positional, so their order must match HomeScreen's parameter
                // order. Inserting a callback shifts every later one.
                Screen.Home -> HomeScreen(
                    { onHomeAction0(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen) },
                    { onHomeAction1(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen) },
                    { onHomeAction2(screen) },
                    { onHomeAction3(screen) },
                    { onHomeAction4(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen) },
                    { onHomeAction5(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen) },
                    { onHomeAction6(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen) },
                    { qwest -> onHomeQwestSelected(selectedQwest, qwestOrigin, screen, qwest) },
                    { onHomeAction8(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen) },
                    profileViewModel,
                    myQwestsViewModel,
                )
                // Explore records browseOrigin, not qwestOrigin, so the two origins must stay
                // separate.
                Screen.Explore -> ExploreScreen(
                    onQwestSelected = { qwest -> onExploreQwestSelected(selectedQwest, browseOrigin, screen, qwest) },
                    engagementViewModel = qwestEngagementViewModel,
                )
                Screen.MyQwests -> {
                    MyQwestsScreen(
                        onQwestSelected = { qwest -> onMyQwestOpened(selectedQwest, qwestOrigin, screen, qwest) },
                        onMyQwestItemSelected = { item -> onMyQwestItemSelected(selectedMyQwestItem, qwestOrigin, screen, item) },
                        onQwestEdited = { qwest -> onMyQwestEdited(selectedQwest, browseOrigin, screen, qwest) },
                        engagementViewModel = qwestEngagementViewModel,
                        myQwestsViewModel = myQwestsViewModel,
                    )
                }
                Screen.Rewards -> {
                    RewardsScreen(
                        onRewardSelected = { rewardItem ->
                            onRewardSelected(myQwestsViewModel, selectedMyQwestItem, qwestOrigin, screen, rewardItem)
                        },
                        onBack = { onRewardsAction(myQwestsViewModel, profileViewModel) },
                        rewardsViewModel = rewardsViewModel,
                    )
                }
                Screen.Profile -> {
                    // The value is read once per composition. A null response or a null hasAccess
                    // both count as no access because of the == true comparison.
                    val admin = adminAccessState.value
                    // Arguments are positional, like HomeScreen's. The boolean after the seventh
                    // callback is the admin flag.
                    ProfileScreen(
                        {
                            onProfileAction0(activity, myQwestsViewModel, profileViewModel, adminAccessViewModel, juneQwestViewModel, rewardsViewModel, qwestBuilderViewModel, qwestEngagementViewModel, selectedQwest, selectedMyQwestItem, editingQwest, screen)
                        },
                        { onProfileAction1(screen) },
                        { onProfileAction2(screen) },
                        { onProfileAction3(screen) },
                        { onProfileAction4(screen) },
                        { onProfileAction5(screen) },
                        {
                            onProfileAction6(activity, myQwestsViewModel, profileViewModel, adminAccessViewModel, juneQwestViewModel, rewardsViewModel, qwestBuilderViewModel, qwestEngagementViewModel, selectedQwest, selectedMyQwestItem, editingQwest, screen)
                        },
                        admin?.hasAccess == true,
                        {
                            onProfileAction7(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen)
                        },
                        profileViewModel,
                    )
                }
                Screen.BetaTestQwests -> {
                    BetaTestQwestsScreen(
                        onBack = { onBetaTestBack(screen) },
                        onQwestSelected = { qwest -> onBetaTestQwestSelected(selectedQwest, qwestOrigin, screen, qwest) },
                        currentUserId = profileState.value?.user?.id,
                        viewModel = qwestBuilderViewModel,
                    )
                }
                Screen.QwestBuilder -> {
                    // False while the profile or its user is still null, so the builder starts
                    // restricted until the profile loads.
                    val canCreate = profileState.value?.user?.canSelfPublishQwests == true
                    QwestBuilderScreen(
                        onBack = { onQwestBuilderBack(screen) },
                        onPublished = { qwest -> onQwestBuilderPublished(editingQwest, screen, qwest) },
                        canCreatePublished = canCreate,
                        viewModel = qwestBuilderViewModel,
                    )
                }
                Screen.QwestEditor -> {
                    // A null editingQwest draws nothing while the QwestEditor screen stays
                    // selected, so editingQwest should be set before switching to this screen.
                    val qwest = editingQwest.value
                    if (qwest != null) {
                        // Same rule as the builder: a missing profile means publishing is not
                        // allowed.
                        val canCreate = profileState.value?.user?.canSelfPublishQwests == true
                        QwestEditorScreen(
                            qwest = qwest,
                            onBack = { onQwestEditorBack(screen) },
                            onSaved = { updated -> onQwestEditorSaved(editingQwest, screen, updated) },
                            onDeleted = { deleted -> onQwestEditorDeleted(selectedQwest, qwestOrigin, screen, deleted) },
                            onStartTimerWithoutGeofence = activity::startTimerWithoutGeofence,
                            onQwestChanged = { changed -> onQwestEditorChanged(editingQwest, changed) },
                            canCreatePublished = canCreate,
                            viewModel = qwestBuilderViewModel,
                        )
                    }
                }
                Screen.QwestGuide -> QwestGuideScreen()
                // Reads the lateinit billingManager on each recomposition of this branch.
                Screen.StoreCredit -> StoreCreditScreen(
                    billingManager = activity.billingManager,
                    recoveryRevision = activity.storeCreditRecoveryRevision,
                )
                else -> Unit
            }
        }
    }
}
