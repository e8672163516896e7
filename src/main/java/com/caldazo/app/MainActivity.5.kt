package com.caldazo.app

import androidx.activity.ComponentActivity
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.RewardItem
import com.caldazo.app.navigation.Screen
import com.caldazo.app.viewmodel.AdminAccessViewModel
import com.caldazo.app.viewmodel.JuneQwestViewModel
import com.caldazo.app.viewmodel.MyQwestsViewModel
import com.caldazo.app.viewmodel.ProfileViewModel
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import com.caldazo.app.viewmodel.QwestEngagementViewModel
import com.caldazo.app.viewmodel.RewardsViewModel

class MainActivity : ComponentActivity() {

    /**
     * Each helper takes the state it writes as a parameter and reads no activity fields. Only
     * signOut, email and purchase calls receive the activity itself.
     */
    private companion object {

        fun openExplore(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            currentScreen: State<Screen>,
            screenState: MutableState<Screen>
        ) {
            // This goes through navigateTo, which is given the view models and the current screen.
            // Plain destinations like QwestBuilder call setScreen directly.
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, currentScreen, screenState, Screen.Explore)
        }

        fun openMyQwests(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            currentScreen: State<Screen>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, currentScreen, screenState, Screen.MyQwests)
        }

        fun openQwestBuilder(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.QwestBuilder)
        }

        fun openBetaTestQwests(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.BetaTestQwests)
        }

        fun openRewards(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            currentScreen: State<Screen>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, currentScreen, screenState, Screen.Rewards)
        }

        fun openStoreCredit(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            currentScreen: State<Screen>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, currentScreen, screenState, Screen.StoreCredit)
        }

        fun openQwestGuide(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            currentScreen: State<Screen>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, currentScreen, screenState, Screen.QwestGuide)
        }

        fun openProfile(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            currentScreen: State<Screen>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, currentScreen, screenState, Screen.Profile)
        }

        fun startMyQwest(
            selectedQwestState: MutableState<Qwest?>,
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            qwest: Qwest
        ) {
            // The selection and return target are written before the screen changes, so
            // ActiveQwest has both when it is shown.
            setSelectedQwest(selectedQwestState, qwest)
            setReturnScreen(returnScreenState, Screen.MyQwests)
            setScreen(screenState, Screen.ActiveQwest)
        }

        fun showExploreQwestDetails(
            selectedQwestState: MutableState<Qwest?>,
            sourceScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            qwest: Qwest
        ) {
            setSelectedQwest(selectedQwestState, qwest)
            // QuestDetails is tracked by the source screen. ActiveQwest and CompletedQwest use the
            // separate return screen.
            setSourceScreen(sourceScreenState, Screen.Explore)
            setScreen(screenState, Screen.QuestDetails)
        }

        fun startQwestFromDetails(
            selectedQwestState: MutableState<Qwest?>,
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            qwest: Qwest
        ) {
            setSelectedQwest(selectedQwestState, qwest)
            // The return target is MyQwests whatever the source screen of the details was, Explore
            // included.
            setReturnScreen(returnScreenState, Screen.MyQwests)
            setScreen(screenState, Screen.ActiveQwest)
        }

        fun openCompletedQwest(
            selectedItemState: MutableState<MyQwestItem?>,
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            item: MyQwestItem
        ) {
            setSelectedItem(selectedItemState, item)
            setReturnScreen(returnScreenState, Screen.MyQwests)
            setScreen(screenState, Screen.CompletedQwest)
        }

        fun showMyQwestDetails(
            selectedQwestState: MutableState<Qwest?>,
            sourceScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            qwest: Qwest
        ) {
            setSelectedQwest(selectedQwestState, qwest)
            setSourceScreen(sourceScreenState, Screen.MyQwests)
            setScreen(screenState, Screen.QuestDetails)
        }

        fun returnHome(screenState: MutableState<Screen>) {
            // Same effect as backToHome.
            setScreen(screenState, Screen.Home)
        }

        fun editQwest(
            editingQwestState: MutableState<Qwest?>,
            screenState: MutableState<Screen>,
            qwest: Qwest
        ) {
            setEditingQwest(editingQwestState, qwest)
            setScreen(screenState, Screen.QwestEditor)
        }

        fun backToQwestBuilder(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.QwestBuilder)
        }

        fun previewQwest(
            editingQwestState: MutableState<Qwest?>,
            screenState: MutableState<Screen>,
            previewQwest: Qwest
        ) {
            // The preview reuses the editing state, so the qwest passed in replaces the one being
            // edited.
            setEditingQwest(editingQwestState, previewQwest)
            setScreen(screenState, Screen.QwestPreview)
        }

        fun updateEditingQwest(editingQwestState: MutableState<Qwest?>, updatedQwest: Qwest) {
            // Only the editing state changes here; the current screen is kept.
            setEditingQwest(editingQwestState, updatedQwest)
        }

        // Runs a qwest from the editor; leaving the active qwest returns to the editor.
        fun testQwest(
            selectedQwestState: MutableState<Qwest?>,
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            testQwest: Qwest
        ) {
            // The tested qwest goes into the selection, not the editing state, so the editor's
            // copy is left as it was.
            setSelectedQwest(selectedQwestState, testQwest)
            setReturnScreen(returnScreenState, Screen.QwestEditor)
            setScreen(screenState, Screen.ActiveQwest)
        }

        fun signOutFromProfile(
            activity: MainActivity,
            myQwestsModel: MyQwestsViewModel,
            profileModel: ProfileViewModel,
            adminModel: AdminAccessViewModel,
            juneModel: JuneQwestViewModel,
            rewardsModel: RewardsViewModel,
            builderModel: QwestBuilderViewModel,
            engagementModel: QwestEngagementViewModel,
            screenState: MutableState<Screen>,
            selectedQwestState: MutableState<Qwest?>,
            selectedItemState: MutableState<MyQwestItem?>,
            backScreenState: MutableState<Screen?>
        ) {
            // Profile and settings sign-out pass the same arguments to the same signOut.
            // backScreenState is nullable and separate from the return and source screen states.
            signOut(
                activity, myQwestsModel, profileModel, adminModel, juneModel, rewardsModel, builderModel,
                engagementModel, screenState, selectedQwestState, selectedItemState, backScreenState
            )
        }

        fun openSettings(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.Settings)
        }

        fun openAchievements(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.Achievements)
        }

        fun openTrophyCase(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.TrophyCase)
        }

        fun backToMyQwests(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.MyQwests)
        }

        fun openAccountDetails(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.AccountDetails)
        }

        fun signOutFromSettings(
            activity: MainActivity,
            myQwestsModel: MyQwestsViewModel,
            profileModel: ProfileViewModel,
            adminModel: AdminAccessViewModel,
            juneModel: JuneQwestViewModel,
            rewardsModel: RewardsViewModel,
            builderModel: QwestBuilderViewModel,
            engagementModel: QwestEngagementViewModel,
            screenState: MutableState<Screen>,
            selectedQwestState: MutableState<Qwest?>,
            selectedItemState: MutableState<MyQwestItem?>,
            backScreenState: MutableState<Screen?>
        ) {
            // The arguments are identical to signOutFromProfile, so both sign-out paths clear the
            // same state.
            signOut(
                activity, myQwestsModel, profileModel, adminModel, juneModel, rewardsModel, builderModel,
                engagementModel, screenState, selectedQwestState, selectedItemState, backScreenState
            )
        }

        fun openAdminDashboard(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            currentScreen: State<Screen>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, currentScreen, screenState, Screen.AdminDashboard)
        }

        // Opens the completed qwest a reward was earned for, if it is still known.
        fun openRewardQwest(
            myQwestsModel: MyQwestsViewModel,
            selectedItemState: MutableState<MyQwestItem?>,
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            reward: RewardItem
        ) {
            val completedItem = myQwestsModel.getCompletedItemByAttemptId(reward.attemptId)
            // An unknown attempt id leaves every state untouched, so the rewards screen stays put.
            if (completedItem != null) {
                setSelectedItem(selectedItemState, completedItem)
                setReturnScreen(returnScreenState, Screen.MyQwests)
                setScreen(screenState, Screen.CompletedQwest)
            }
        }

        fun reloadQwestsAndProfile(myQwestsModel: MyQwestsViewModel, profileModel: ProfileViewModel) {
            // Only qwests and profile are reloaded. Admin, rewards and engagement data are
            // refreshed only by the sign-in and agreements paths.
            myQwestsModel.loadMyQwests()
            profileModel.loadProfile()
        }

        fun backToHome(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.Home)
        }

        fun startBetaTestQwest(
            selectedQwestState: MutableState<Qwest?>,
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            qwest: Qwest
        ) {
            setSelectedQwest(selectedQwestState, qwest)
            // Leaving this active qwest returns to the beta list instead of MyQwests.
            setReturnScreen(returnScreenState, Screen.BetaTestQwests)
            setScreen(screenState, Screen.ActiveQwest)
        }

        // After sign-in, a pending beta invitation is redeemed; the code is cleared whatever the outcome.
        fun onSignedIn(
            activity: MainActivity,
            builderModel: QwestBuilderViewModel,
            myQwestsModel: MyQwestsViewModel,
            profileModel: ProfileViewModel,
            adminModel: AdminAccessViewModel,
            rewardsModel: RewardsViewModel,
            engagementModel: QwestEngagementViewModel,
            inviteCodeState: MutableState<String?>,
            screenState: MutableState<Screen>
        ) {
            refreshUserData(myQwestsModel, profileModel, adminModel, rewardsModel, engagementModel)
            // This runs after the user data refresh on both completion paths: here and in
            // finishAgreements.
            activity.inspectPurchasesReadOnly()
            val inviteCode = readInviteCode(inviteCodeState)
            if (inviteCode != null) {
                // The screen switches to the beta list before the redemption request is made, so
                // the user lands there even if neither callback ever runs.
                setScreen(screenState, Screen.BetaTestQwests)
                builderModel.redeemBetaInvitation(
                    inviteCode,
                    {
                        // Both callbacks do the same work. Clearing the code stops a later
                        // onSignedIn from reading and redeeming it again.
                        setInviteCode(inviteCodeState, null)
                        setScreen(screenState, Screen.BetaTestQwests)
                    },
                    {
                        setInviteCode(inviteCodeState, null)
                        setScreen(screenState, Screen.BetaTestQwests)
                    }
                )
            } else {
                // Without a pending invite code, sign-in always ends on Home.
                setScreen(screenState, Screen.Home)
            }
        }

        fun openAgreements(
            tokenState: MutableState<String?>,
            screenState: MutableState<Screen>,
            token: String
        ) {
            setVerificationToken(tokenState, token)
            setScreen(screenState, Screen.Agreements)
        }

        fun openRegister(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.Register)
        }

        fun openLogin(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.Login)
        }

        /**
         * The recipient and verification URL go through unchanged. The pending-account path makes
         * the same call.
         */
        fun sendVerificationFromRegister(activity: MainActivity, recipient: String, verificationUrl: String) {
            sendVerificationEmail(activity, recipient, verificationUrl)
        }

        fun openEmail(activity: MainActivity) {
            openEmailApp(activity)
        }

        fun openPendingAccount(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.PendingAccount)
        }

        /**
         * Same target as openLogin and openLoginFromPendingAccount.
         */
        fun openLoginFromRegister(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.Login)
        }

        fun sendVerificationFromPendingAccount(activity: MainActivity, recipient: String, verificationUrl: String) {
            sendVerificationEmail(activity, recipient, verificationUrl)
        }

        fun openRegisterFromPendingAccount(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.Register)
        }

        fun openLoginFromPendingAccount(screenState: MutableState<Screen>) {
            setScreen(screenState, Screen.Login)
        }

        fun finishAgreements(
            activity: MainActivity,
            tokenState: MutableState<String?>,
            myQwestsModel: MyQwestsViewModel,
            profileModel: ProfileViewModel,
            adminModel: AdminAccessViewModel,
            rewardsModel: RewardsViewModel,
            engagementModel: QwestEngagementViewModel,
            screenState: MutableState<Screen>
        ) {
            // The token is cleared before anything else. It is only held between openAgreements
            // and this call.
            setVerificationToken(tokenState, null)
            refreshUserData(myQwestsModel, profileModel, adminModel, rewardsModel, engagementModel)
            activity.inspectPurchasesReadOnly()
            setScreen(screenState, Screen.Home)
        }
    }
}
