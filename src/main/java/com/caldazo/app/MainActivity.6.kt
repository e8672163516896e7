package com.caldazo.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.lifecycle.lifecycleScope
import com.caldazo.app.billing.GooglePlayBillingManager
import com.caldazo.app.models.AdminAccessResponse
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.models.ProfileResponse
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestAttempt
import com.caldazo.app.navigation.Screen
import com.caldazo.app.network.AppAppearanceMode
import com.caldazo.app.viewmodel.AdminAccessViewModel
import com.caldazo.app.viewmodel.JuneQwestViewModel
import com.caldazo.app.viewmodel.MyQwestsViewModel
import com.caldazo.app.viewmodel.ProfileViewModel
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import com.caldazo.app.viewmodel.QwestEngagementViewModel
import com.caldazo.app.viewmodel.RewardsViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

class MainActivity : ComponentActivity() {

    /**
     * Assigned after construction; onDestroy checks isInitialized before using it.
     */
    private lateinit var billingManager: GooglePlayBillingManager
    /**
     * Kept so onDestroy can cancel a running inspection.
     */
    private var purchaseInspectionJob: Job? = null
    /**
     * Reset to false in onDestroy together with the job cancel.
     */
    private var purchaseInspectionRequestedAgain: Boolean = false

    /**
     * These helpers keep no state of their own. Every screen, qwest and message change goes
     * through the MutableState holders passed in.
     */
    private companion object {
        fun setStringState(messageState: MutableState<String?>, value: String?) {
            messageState.value = value
        }

        fun resetStringState(messageState: MutableState<String?>, value: String?) {
            messageState.value = value
        }

        fun setScreenState(screenState: MutableState<Screen>, value: Screen) {
            screenState.value = value
        }

        fun goToScreen(screenState: MutableState<Screen>, value: Screen) {
            screenState.value = value
        }

        fun setAppearanceState(appearanceState: MutableState<AppAppearanceMode>, value: AppAppearanceMode) {
            appearanceState.value = value
        }

        fun replaceScreen(screenState: MutableState<Screen>, value: Screen) {
            screenState.value = value
        }

        fun setCurrentQwest(qwestState: MutableState<Qwest>, value: Qwest) {
            qwestState.value = value
        }

        fun setEditedQwest(qwestState: MutableState<Qwest>, value: Qwest) {
            qwestState.value = value
        }

        fun setMyQwestItem(myQwestItemState: MutableState<MyQwestItem>, value: MyQwestItem) {
            myQwestItemState.value = value
        }

        /**
         * All openProfile* functions call navigateTo with Screen.Profile and the same arguments;
         * only the name differs.
         */
        fun openProfileTab(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            userState: State<*>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                engagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                userState = userState,
                screenState = screenState,
                targetScreen = Screen.Profile
            )
        }

        fun openProfileFromBar(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            userState: State<*>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                engagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                userState = userState,
                screenState = screenState,
                targetScreen = Screen.Profile
            )
        }

        fun openProfileFromTop(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            userState: State<*>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                engagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                userState = userState,
                screenState = screenState,
                targetScreen = Screen.Profile
            )
        }

        fun openProfileFromCard(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            userState: State<*>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                engagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                userState = userState,
                screenState = screenState,
                targetScreen = Screen.Profile
            )
        }

        fun openProfileFromMenu(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            userState: State<*>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                engagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                userState = userState,
                screenState = screenState,
                targetScreen = Screen.Profile
            )
        }

        /**
         * Same route as the profile openers, but the target is Screen.JuneQwestReview.
         */
        fun openJuneQwestReview(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            userState: State<*>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                engagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                userState = userState,
                screenState = screenState,
                targetScreen = Screen.JuneQwestReview
            )
        }

        /**
         * Same route as the profile openers, but the target is Screen.AdminDashboard.
         */
        fun openAdminDashboard(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            userState: State<*>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                engagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                userState = userState,
                screenState = screenState,
                targetScreen = Screen.AdminDashboard
            )
        }

        fun logOutToLogin(
            messageState: MutableState<String?>,
            screenState: MutableState<Screen>
        ) {
            // The message is cleared before the Login screen shows, so a stale message from the
            // old session is not displayed.
            resetStringState(messageState, null)
            goToScreen(screenState, Screen.Login)
        }

        fun openQwestEditor(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.QwestEditor)
        }

        fun openQwestBuilder(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.QwestBuilder)
        }

        fun startActiveQwest(
            navigationTargetScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>
        ) {
            // The navigation target is written before the screen switch, so ActiveQwest is shown
            // with its target already set. A normal run uses MyQwests; startTestQwest uses
            // QwestEditor.
            setScreenState(navigationTargetScreenState, Screen.MyQwests)
            goToScreen(screenState, Screen.ActiveQwest)
        }

        fun startTestQwest(
            qwestState: MutableState<Qwest>,
            navigationTargetScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            testQwest: Qwest
        ) {
            // The test qwest replaces the edited qwest first, then the target and the screen are
            // set, in the same order as startActiveQwest.
            setEditedQwest(qwestState, testQwest)
            setScreenState(navigationTargetScreenState, Screen.QwestEditor)
            goToScreen(screenState, Screen.ActiveQwest)
        }

        fun updateCurrentQwest(
            qwestState: MutableState<Qwest>,
            updatedQwest: Qwest
        ) {
            setCurrentQwest(qwestState, updatedQwest)
        }

        fun showQwestPreview(
            qwestState: MutableState<Qwest>,
            screenState: MutableState<Screen>,
            previewQwest: Qwest
        ) {
            setCurrentQwest(qwestState, previewQwest)
            goToScreen(screenState, Screen.QwestPreview)
        }

        fun onQwestSubmitted(
            qwestBuilderViewModel: QwestBuilderViewModel,
            qwestState: MutableState<Qwest>,
            screenState: MutableState<Screen>,
            submittedQwest: Qwest
        ) {
            // The submitted qwest is stored before the list reload and the screen change, so
            // QwestEditor opens on the returned copy.
            setCurrentQwest(qwestState, submittedQwest)
            qwestBuilderViewModel.loadQwests()
            goToScreen(screenState, Screen.QwestEditor)
        }

        fun submitQwestFromBuilder(
            qwestBuilderViewModel: QwestBuilderViewModel,
            qwestState: MutableState<Qwest>,
            screenState: MutableState<Screen>,
            qwestToSubmit: Qwest
        ) {
            // Only the id is sent. State and screen change only in onSuccess, so a failed submit
            // leaves the current qwest and screen as they were.
            qwestBuilderViewModel.submitQwest(
                qwestId = qwestToSubmit.id,
                onSuccess = { submittedQwest ->
                    onQwestSubmitted(
                        qwestBuilderViewModel = qwestBuilderViewModel,
                        qwestState = qwestState,
                        screenState = screenState,
                        submittedQwest = submittedQwest
                    )
                }
            )
        }

        fun openQuestDetails(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.QuestDetails)
        }

        fun confirmSignOut(
            activity: MainActivity,
            myQwestsViewModel: MyQwestsViewModel,
            profileViewModel: ProfileViewModel,
            adminAccessViewModel: AdminAccessViewModel,
            juneQwestViewModel: JuneQwestViewModel,
            rewardsViewModel: RewardsViewModel,
            qwestBuilderViewModel: QwestBuilderViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel,
            selectedQwestState: MutableState<Qwest?>,
            currentScreenState: MutableState<Screen>,
            currentQwestState: MutableState<Qwest?>,
            lastScreenState: MutableState<Screen>
        ) {
            // Passes every argument through to signOut unchanged.
            signOut(
                activity = activity,
                myQwestsViewModel = myQwestsViewModel,
                profileViewModel = profileViewModel,
                adminAccessViewModel = adminAccessViewModel,
                juneQwestViewModel = juneQwestViewModel,
                rewardsViewModel = rewardsViewModel,
                qwestBuilderViewModel = qwestBuilderViewModel,
                qwestEngagementViewModel = qwestEngagementViewModel,
                selectedQwestState = selectedQwestState,
                currentScreenState = currentScreenState,
                currentQwestState = currentQwestState,
                lastScreenState = lastScreenState
            )
        }

        fun applyAppearanceMode(
            activity: MainActivity,
            appearanceModeState: MutableState<AppAppearanceMode>,
            mode: AppAppearanceMode
        ) {
            // The state is set right away, so the UI changes before the mode is saved. The save
            // runs in lifecycleScope and is cancelled if the activity is destroyed first.
            setAppearanceState(appearanceModeState, mode)
            activity.lifecycleScope.launch {
                persistAppearance(activity, mode)
            }
        }

        fun showCompletedQwest(
            completedAttempt: QwestAttempt,
            qwest: Qwest?,
            myQwestsViewModel: MyQwestsViewModel,
            profileViewModel: ProfileViewModel,
            adminAccessViewModel: AdminAccessViewModel,
            rewardsViewModel: RewardsViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel,
            selectedMyQwestItemState: MutableState<MyQwestItem?>,
            currentScreenState: MutableState<Screen>
        ) {
            // The reload is started before the item and screen are set, and it is not awaited.
            reloadUserData(
                myQwestsViewModel = myQwestsViewModel,
                profileViewModel = profileViewModel,
                adminAccessViewModel = adminAccessViewModel,
                rewardsViewModel = rewardsViewModel,
                qwestEngagementViewModel = qwestEngagementViewModel
            )
            setMyQwestItem(
                selectedMyQwestItemState,
                MyQwestItem(
                    attempt = completedAttempt,
                    qwest = qwest,
                    totalStops = completedAttempt.totalStops ?: completedAttempt.completedStops,
                    earnableRewardCents = null
                )
            )
            goToScreen(currentScreenState, Screen.CompletedQwest)
        }

        /**
         * reloadUserData and reloadUserDataAfterSave both forward the same view models to
         * refreshUserData unchanged.
         */
        fun reloadUserData(
            myQwestsViewModel: MyQwestsViewModel,
            profileViewModel: ProfileViewModel,
            adminAccessViewModel: AdminAccessViewModel,
            rewardsViewModel: RewardsViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel
        ) {
            refreshUserData(
                myQwestsViewModel = myQwestsViewModel,
                profileViewModel = profileViewModel,
                adminAccessViewModel = adminAccessViewModel,
                rewardsViewModel = rewardsViewModel,
                qwestEngagementViewModel = qwestEngagementViewModel
            )
        }

        fun reloadUserDataAfterSave(
            myQwestsViewModel: MyQwestsViewModel,
            profileViewModel: ProfileViewModel,
            adminAccessViewModel: AdminAccessViewModel,
            rewardsViewModel: RewardsViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel
        ) {
            refreshUserData(
                myQwestsViewModel = myQwestsViewModel,
                profileViewModel = profileViewModel,
                adminAccessViewModel = adminAccessViewModel,
                rewardsViewModel = rewardsViewModel,
                qwestEngagementViewModel = qwestEngagementViewModel
            )
        }

        fun goToLastScreen(
            lastScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>
        ) {
            // Navigates to the screen lastScreen reads from lastScreenState; lastScreenState
            // itself is not changed.
            goToScreen(screenState, lastScreen(lastScreenState))
        }

        fun restoreScreen(
            qwestBuilderViewModel: QwestBuilderViewModel,
            myQwestsViewModel: MyQwestsViewModel,
            profileViewModel: ProfileViewModel,
            adminAccessViewModel: AdminAccessViewModel,
            rewardsViewModel: RewardsViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel,
            currentScreenState: MutableState<Screen>,
            currentQwestState: MutableState<Qwest?>,
            lastScreenState: MutableState<Screen>
        ) {
            reloadUserData(
                myQwestsViewModel = myQwestsViewModel,
                profileViewModel = profileViewModel,
                adminAccessViewModel = adminAccessViewModel,
                rewardsViewModel = rewardsViewModel,
                qwestEngagementViewModel = qwestEngagementViewModel
            )
            // This switches on the current screen but writes lastScreenState. QwestEditor and
            // BetaTestQwests are kept, and every other screen maps to MyQwests.
            when (currentScreen(currentScreenState)) {
                Screen.QwestEditor -> {
                    // With no current qwest, nothing is loaded, but the last screen is still set
                    // to QwestEditor.
                    readQwest(currentQwestState)?.let { qwest -> qwestBuilderViewModel.loadQwest(qwest.id) }
                    goToScreen(lastScreenState, Screen.QwestEditor)
                }

                Screen.BetaTestQwests -> {
                    qwestBuilderViewModel.loadBetaTestQwests()
                    goToScreen(lastScreenState, Screen.BetaTestQwests)
                }

                else -> {
                    goToScreen(lastScreenState, Screen.MyQwests)
                }
            }
        }

        /**
         * Reading .value inside a composable makes that composable recompose when the value
         * changes. A null return means no profile is held.
         */
        fun readProfile(state: State<ProfileResponse?>): ProfileResponse? {
            return state.value
        }

        fun readAdminAccess(state: State<AdminAccessResponse?>): AdminAccessResponse? {
            return state.value
        }

        fun readFlag(state: State<Boolean>): Boolean {
            return state.value
        }

        fun readString(state: State<String>): String {
            return state.value
        }
    }

    override fun onResume() {
        super.onResume()
        // This runs on every return to the foreground, not just the first start, so purchases are
        // inspected again each time.
        inspectPurchasesReadOnly()
    }

    /**
     * Clearing the flag and cancelling the job come before releasing the billing manager, so no
     * inspection is left running against a closed manager.
     */
    override fun onDestroy() {
        purchaseInspectionRequestedAgain = false
        purchaseInspectionJob?.cancel()
        // billingManager is lateinit and may never have been assigned if the activity is destroyed
        // early; touching it unassigned would throw.
        if (::billingManager.isInitialized) {
            // The listener is detached before close() so no purchase update reaches this destroyed
            // activity.
            billingManager.setPurchaseUpdateListener(null)
            billingManager.close()
        }
        super.onDestroy()
    }
}
