package com.caldazo.app

import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.activity.ComponentActivity
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestAttempt
import com.caldazo.app.navigation.Screen
import com.caldazo.app.network.AppAppearanceMode
import com.caldazo.app.screens.AccountDetailsScreen
import com.caldazo.app.screens.AchievementsScreen
import com.caldazo.app.screens.ActiveQwestScreen
import com.caldazo.app.screens.AdminDashboardScreen
import com.caldazo.app.screens.AgreementsScreen
import com.caldazo.app.screens.CompletedQwestScreen
import com.caldazo.app.screens.JuneQwestReviewScreen
import com.caldazo.app.screens.LoginScreen
import com.caldazo.app.screens.PendingAccountScreen
import com.caldazo.app.screens.PreviewQwestScreen
import com.caldazo.app.screens.QuestDetailsScreen
import com.caldazo.app.screens.QwestEditorScreen
import com.caldazo.app.screens.RegisterScreen
import com.caldazo.app.screens.SettingsScreen
import com.caldazo.app.screens.SplashScreen
import com.caldazo.app.screens.TrophyCaseScreen
import com.caldazo.app.viewmodel.AdminAccessViewModel
import com.caldazo.app.viewmodel.JuneQwestViewModel
import com.caldazo.app.viewmodel.MyQwestsViewModel
import com.caldazo.app.viewmodel.ProfileViewModel
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import com.caldazo.app.viewmodel.QwestEngagementViewModel
import com.caldazo.app.viewmodel.RewardsViewModel
import kotlinx.coroutines.delay

/**
 * Hosts the app's single composable, which picks what to draw from a Screen value held in Compose
 * state.
 */
class MainActivity : ComponentActivity() {

    /**
     * initialStoredAuthText seeds the sign-in check at startup. appearanceModeState belongs to the
     * caller; the Settings screen reads it and writes to it.
     */
    @Composable
    fun MainContent(
        initialStoredAuthText: String,
        appearanceModeState: MutableState<AppAppearanceMode>
    ) {
        // True until the startup effect finishes; while true, nothing else is drawn.
        var showSplash by remember { mutableStateOf(true) }
        // The progress indicator shows only while the splash is off but this is still false.
        var isInitialized by remember { mutableStateOf(false) }
        // Login is just a placeholder. The splash covers it until the startup effect picks the
        // real start screen.
        var currentScreen by remember { mutableStateOf(Screen.Login) }
        var selectedQwest by remember { mutableStateOf<Qwest?>(null) }
        var selectedMyQwestItem by remember { mutableStateOf<MyQwestItem?>(null) }
        var qwestBeingEdited by remember { mutableStateOf<Qwest?>(null) }
        // Where the editor returns to. Completed-quest and details screens also read it for their
        // labels and edit flow.
        var qwestEditorReturnScreen by remember { mutableStateOf(Screen.MyQwests) }
        // Only MyQwests changes the details back label; every other value reads as Explore.
        var questDetailsReturnScreen by remember { mutableStateOf(Screen.Explore) }
        // Copied from the parameter only on first composition. Because remember has no key, a
        // different initialStoredAuthText passed later is ignored.
        var storedAuthText by remember { mutableStateOf(initialStoredAuthText) }
        // Stays null until set. The Agreements screen needs it non-blank to show its content.
        var termsPrivacyText by remember { mutableStateOf<String?>(null) }
        // viewModel() returns the same instance on every recomposition for the current
        // ViewModelStoreOwner, so these survive recomposition and configuration changes.
        val myQwestsViewModel: MyQwestsViewModel = viewModel()
        val profileViewModel: ProfileViewModel = viewModel()
        val adminAccessViewModel: AdminAccessViewModel = viewModel()
        val juneQwestViewModel: JuneQwestViewModel = viewModel()
        val rewardsViewModel: RewardsViewModel = viewModel()
        val qwestBuilderViewModel: QwestBuilderViewModel = viewModel()
        val qwestEngagementViewModel: QwestEngagementViewModel = viewModel()
        // These collect into Compose state, so each new emission recomposes the readers here.
        val profileState by profileViewModel.profile.collectAsState()
        val adminAccessState by adminAccessViewModel.access.collectAsState()
        val isQwestBuilderLoading by qwestBuilderViewModel.isLoading.collectAsState()
        val qwestBuilderErrorMessage by qwestBuilderViewModel.errorMessage.collectAsState()

        /**
         * Runs the app startup setup once, picks the starting screen
         * and then hides the splash screen.
         */
        LaunchedEffect(Unit) {
            // Every view model gets the activity before any screen beyond the splash is shown.
            qwestBuilderViewModel.initialize(this@MainActivity)
            myQwestsViewModel.initialize(this@MainActivity)
            profileViewModel.initialize(this@MainActivity)
            adminAccessViewModel.initialize(this@MainActivity)
            juneQwestViewModel.initialize(this@MainActivity)
            rewardsViewModel.initialize(this@MainActivity)
            qwestEngagementViewModel.initialize(this@MainActivity)

            // Holds the splash for 1500 ms after all initialize calls return. If this composable
            // leaves composition during the wait, the effect is cancelled and no start screen is
            // picked.
            delay(1500)

            // Clears any selection so the first screen never opens with a quest left over from an
            // earlier run of this effect.
            selectedQwest = null
            selectedMyQwestItem = null
            qwestBeingEdited = null
            // Any non-blank stored auth text counts as signed in. Empty or whitespace-only text,
            // such as "  ", starts at Login.
            currentScreen = if (storedAuthText.isNotBlank()) {
                Screen.Home
            } else {
                Screen.Login
            }

            // isInitialized is set before showSplash is cleared. If a frame ran between the two
            // writes, the splash would still show instead of the progress indicator.
            isInitialized = true
            showSplash = false
        }

        when {
            // The splash is drawn in place of all routing until startup completes.
            showSplash -> SplashScreen()
            !isInitialized -> {
                // Fallback shown only while the splash is off but startup has not set
                // isInitialized.
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    CircularProgressIndicator()
                }
            }

            // Screens shown inside the main scaffold with its bottom bar.
            currentScreen in setOf(
                Screen.Home,
                Screen.Explore,
                Screen.MyQwests,
                Screen.QwestBuilder,
                Screen.BetaTestQwests,
                Screen.QwestGuide,
                Screen.Profile,
                Screen.Rewards,
                Screen.StoreCredit
            ) -> {
                // Both the bottom bar and the content get currentScreen. paddingValues must reach
                // the content so it is not drawn under the bar.
                Scaffold(
                    bottomBar = {
                        mainBottomBar(
                            myQwestsViewModel = myQwestsViewModel,
                            qwestEngagementViewModel = qwestEngagementViewModel,
                            profileViewModel = profileViewModel,
                            rewardsViewModel = rewardsViewModel,
                            adminAccessState = adminAccessState,
                            currentScreen = currentScreen
                        )
                    }
                ) { paddingValues ->
                    mainScreenContent(
                        myQwestsViewModel = myQwestsViewModel,
                        qwestEngagementViewModel = qwestEngagementViewModel,
                        profileViewModel = profileViewModel,
                        rewardsViewModel = rewardsViewModel,
                        adminAccessState = adminAccessState,
                        qwestBuilderViewModel = qwestBuilderViewModel,
                        activity = this@MainActivity,
                        adminAccessViewModel = adminAccessViewModel,
                        juneQwestViewModel = juneQwestViewModel,
                        currentScreen = currentScreen,
                        selectedQwest = selectedQwest,
                        qwestEditorReturnScreen = qwestEditorReturnScreen,
                        questDetailsReturnScreen = questDetailsReturnScreen,
                        selectedMyQwestItem = selectedMyQwestItem,
                        profileState = profileState,
                        qwestBeingEdited = qwestBeingEdited,
                        paddingValues = paddingValues
                    )
                }
            }

            else -> {
                // Full-screen destinations without the bottom bar; any Screen not listed here
                // falls to the final else and draws nothing.
                when (currentScreen) {
                    Screen.QwestEditor -> {
                        // Copied into a local val because a delegated state property cannot be
                        // smart cast; the null check below only narrows this local.
                        val initialQwest = qwestBeingEdited

                        if (initialQwest != null) {
                            val currentUser = profileState?.user
                            val canSelfPublishQwests = currentUser?.canSelfPublishQwests == true

                            // With no keys, this lambda is built once and kept while the editor
                            // branch stays composed. Leaving the screen drops it, and returning
                            // builds a fresh one.
                            val resetEditorState = remember {
                                { onEditorBack(currentScreen) }
                            }

                            // qwestBeingEdited and currentScreen are read through their state
                            // delegates when the lambda runs, not when it is created. So the
                            // remembered lambda always sees the current values even though it is
                            // built only once.
                            val onQwestSavedStable = remember {
                                { savedQwest: Qwest -> onQwestSaved(qwestBeingEdited, currentScreen, savedQwest) }
                            }

                            val onQwestPublishedStable = remember {
                                { publishedQwest: Qwest ->
                                    onQwestPublished(
                                        selectedQwest,
                                        qwestEditorReturnScreen,
                                        currentScreen,
                                        publishedQwest
                                    )
                                }
                            }

                            // A bound method reference to the activity, rebuilt only if the
                            // activity instance changes.
                            val onQuestSelectedStable = remember(this@MainActivity) {
                                this@MainActivity::onQuestSelected
                            }

                            val onQuestDeletedStable = remember {
                                { deletedQwest: Qwest -> onQwestDeleted(qwestBeingEdited, deletedQwest) }
                            }

                            QwestEditorScreen(
                                initialQwest = initialQwest,
                                canSelfPublish = canSelfPublishQwests,
                                onSaveComplete = onQwestSavedStable,
                                onPublishComplete = onQwestPublishedStable,
                                onQuestSelected = onQuestSelectedStable,
                                onQuestDeleted = onQuestDeletedStable,
                                onBackClicked = resetEditorState,
                                qwestBuilderViewModel = qwestBuilderViewModel
                            )
                        } else {
                            // Shown when the editor screen is reached with no quest being edited.
                            Text(
                                text = "No Quest was selected.",
                                modifier = Modifier.padding(24.dp)
                            )
                        }
                    }

                    Screen.Login -> {
                        // The keys only decide when the lambda object is rebuilt. currentScreen
                        // and storedAuthText are still read at call time through their delegates.
                        val onLoginSubmitStable = remember(
                            myQwestsViewModel,
                            profileViewModel,
                            adminAccessViewModel,
                            rewardsViewModel,
                            qwestEngagementViewModel,
                            this@MainActivity,
                            qwestBuilderViewModel
                        ) {
                            {
                                onLoginSubmit(
                                    myQwestsViewModel = myQwestsViewModel,
                                    profileViewModel = profileViewModel,
                                    adminAccessViewModel = adminAccessViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    qwestBuilderViewModel = qwestBuilderViewModel,
                                    activity = this@MainActivity,
                                    qwestEngagementViewModel = qwestEngagementViewModel,
                                    currentScreen = currentScreen,
                                    storedAuthText = storedAuthText
                                )
                            }
                        }

                        val onEmailChangedStable = remember {
                            { email: String ->
                                onEmailChanged(
                                    termsPrivacyText = termsPrivacyText,
                                    currentScreen = currentScreen,
                                    email = email
                                )
                            }
                        }

                        val onForgotPasswordStable = remember {
                            { onForgotPassword(currentScreen) }
                        }

                        LoginScreen(
                            onLoginSubmit = onLoginSubmitStable,
                            onEmailChanged = onEmailChangedStable,
                            onForgotPassword = onForgotPasswordStable
                        )
                    }

                    Screen.Register -> {
                        val onRegisterBackStable = remember {
                            { onRegisterBack(currentScreen) }
                        }

                        // Keyed on the activity so a new activity instance gets a lambda bound to
                        // itself rather than to the old one.
                        val onRegisterSubmitted = remember(this@MainActivity) {
                            { email: String, password: String ->
                                onRegisterSubmit(this@MainActivity, email, password)
                            }
                        }

                        val onRegisterCancelfunc = remember(this@MainActivity) {
                            { onRegisterCancel(this@MainActivity) }
                        }

                        val onViewTermsfunc = remember {
                            { onRegisterTerms(currentScreen) }
                        }

                        val onViewPrivacyfunc = remember {
                            { onRegisterPrivacy(currentScreen) }
                        }
                        RegisterScreen(
                            onBack = onRegisterBackStable,
                            onRegisterSubmit = onRegisterSubmitted,
                            onCancel = onRegisterCancelfunc,
                            onViewTerms = onViewTermsfunc,
                            onViewPrivacy = onViewPrivacyfunc

                        )
                    }

                    Screen.PendingAccount -> {
                        val onPendingResendfunc = remember(this@MainActivity) {
                            { email: String, password: String ->
                                onPendingResend(this@MainActivity, email, password)
                            }
                        }

                        val onPendingBackfunc = remember {
                            { onPendingBack(currentScreen) }
                        }

                        val onPendingSignOutfunc = remember {
                            { onPendingSignOut(currentScreen) }
                        }

                        PendingAccountScreen(
                            onResendVerification = onPendingResendfunc,
                            onBackToLogin = onPendingBackfunc,
                            onSignOut = onPendingSignOutfunc
                        )
                    }

                    Screen.Agreements -> {
                        // Local copy so the null check below smart casts.
                        val terms = termsPrivacyText

                        // isNullOrBlank rejects null, empty and whitespace-only text, so
                        // AgreementsScreen is only ever given non-blank terms.
                        if (!terms.isNullOrBlank()) {
                            val onAgreementsAcceptfunc = remember(
                                myQwestsViewModel,
                                profileViewModel,
                                adminAccessViewModel,
                                rewardsViewModel,
                                qwestEngagementViewModel,
                                this@MainActivity
                            ) {
                                {
                                    onAgreementsAccept(
                                        this@MainActivity,
                                        termsPrivacyText,
                                        myQwestsViewModel,
                                        profileViewModel,
                                        adminAccessViewModel,
                                        rewardsViewModel,
                                        qwestEngagementViewModel,
                                        currentScreen
                                    )
                                }
                            }

                            val onAgreementsDeclinefunc = remember {
                                { onAgreementsDecline(termsPrivacyText, currentScreen) }
                            }

                            AgreementsScreen(
                                termsText = terms,
                                onAccept = onAgreementsAcceptfunc,
                                onDecline = onAgreementsDeclinefunc
                            )
                        } else {
                            // Runs once each time this branch enters composition. If the terms
                            // turn blank again later, the branch re-enters and the effect runs
                            // again.
                            LaunchedEffect(Unit) {
                                agreementsMissingEffect(currentScreen)
                            }
                        }
                    }

                    Screen.Achievements -> {
                        // adminAccessState is a key, so every new access value (by equality)
                        // rebuilds this lambda. The view model keys stay stable for the activity's
                        // lifetime.
                        val onAchievementsBackfunc = remember(
                            myQwestsViewModel,
                            qwestEngagementViewModel,
                            profileViewModel,
                            rewardsViewModel,
                            adminAccessState
                        ) {
                            {
                                onAchievementsBack(
                                    myQwestsViewModel = myQwestsViewModel,
                                    qwestEngagementViewModel = qwestEngagementViewModel,
                                    profileViewModel = profileViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    adminDashboardAccessState = adminAccessState,
                                    currentScreen = currentScreen
                                )
                            }
                        }
                        AchievementsScreen(
                            onBack = onAchievementsBackfunc,
                            qwestBuilderViewModel = qwestBuilderViewModel
                        )
                    }

                    Screen.TrophyCase -> {
                        val onTrophyCaseBackfunc = remember(
                            myQwestsViewModel,
                            qwestEngagementViewModel,
                            profileViewModel,
                            rewardsViewModel,
                            adminAccessState
                        ) {
                            {
                                onTrophyBack(
                                    myQwestsViewModel = myQwestsViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    profileViewModel = profileViewModel,
                                    qwestEngagementViewModel = qwestEngagementViewModel,
                                    adminDashboardAccessState = adminAccessState,
                                    currentScreen = currentScreen
                                )
                            }
                        }
                        TrophyCaseScreen(
                            onBack = onTrophyCaseBackfunc,
                            profileViewModel = profileViewModel
                        )
                    }

                    Screen.QuestDetails -> {
                        // Local copy so the null check below smart casts.
                        val quest = selectedQwest

                        // With no selected quest, this branch draws nothing.
                        if (quest != null) {
                            // Any return screen other than MyQwests, including Explore and its
                            // default, gets the Explore label.
                            val detailsBackLabel = if (questDetailsReturnScreen != Screen.MyQwests) {
                                "Back to Explore"
                            } else {
                                "Back to My Adventures"
                            }

                            val onQuestDetailsBackfunc = remember {
                                { onDetailsBack(questDetailsReturnScreen, currentScreen) }
                            }

                            val onQuestDetailsEditfunc = remember {
                                { onDetailsEdit(qwestEditorReturnScreen, currentScreen) }
                            }

                            QuestDetailsScreen(
                                quest = quest,
                                onBack = onQuestDetailsBackfunc,
                                onEdit = onQuestDetailsEditfunc,
                                backLabel = detailsBackLabel,
                                qwestEngagementViewModel = qwestEngagementViewModel
                            )
                        }
                    }

                    Screen.PreviewQwest -> {
                        // Local copy so the null check below smart casts.
                        val previewQwest = qwestBeingEdited

                        if (previewQwest != null) {
                            val onPreviewBackfunc = remember {
                                { onPreviewBack(currentScreen) }
                            }

                            // Keyed on the builder view model only. qwestBeingEdited and
                            // currentScreen are read when the lambda runs.
                            val onPreviewPublishfunc = remember(qwestBuilderViewModel) {
                                { quest: Qwest ->
                                    onPreviewPublish(
                                        qwestBuilderViewModel = qwestBuilderViewModel,
                                        qwestBeingEdited = qwestBeingEdited,
                                        currentScreen = currentScreen,
                                        quest = quest
                                    )
                                }
                            }
                            PreviewQwestScreen(
                                quest = previewQwest,
                                isPublishing = isQwestBuilderLoading,
                                errorMessage = qwestBuilderErrorMessage,
                                onBack = onPreviewBackfunc,
                                onPublish = onPreviewPublishfunc
                            )
                        } else {
                            // Shown when preview is reached with no quest being edited.
                            Text(
                                text = "No Quest selected.",
                                modifier = Modifier.padding(24.dp)
                            )
                        }
                    }

                    Screen.AdminDashboard -> {
                        // Local copy so the null check and the lambda keys use one value.
                        val adminDashboardAccessState = adminAccessState
                        // Comparing with true makes a null access state count as no access.
                        if (adminDashboardAccessState?.hasAccess == true) {
                            val onAdminBackfunc = remember(
                                myQwestsViewModel,
                                qwestEngagementViewModel,
                                profileViewModel,
                                rewardsViewModel,
                                adminDashboardAccessState
                            ) {
                                {
                                    onAdminBack(
                                        myQwestsViewModel = myQwestsViewModel,
                                        qwestEngagementViewModel = qwestEngagementViewModel,
                                        profileViewModel = profileViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        adminDashboardAccessState = adminDashboardAccessState,
                                        currentScreen = currentScreen
                                    )
                                }
                            }
                            val onOpenReviewfunc = remember(
                                myQwestsViewModel,
                                qwestEngagementViewModel,
                                profileViewModel,
                                rewardsViewModel,
                                adminDashboardAccessState
                            ) {
                                {
                                    onAdminOpenReview(
                                        myQwestsViewModel = myQwestsViewModel,
                                        qwestEngagementViewModel = qwestEngagementViewModel,
                                        profileViewModel = profileViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        adminDashboardAccessState = adminDashboardAccessState,
                                        currentScreen = currentScreen
                                    )
                                }
                            }

                            AdminDashboardScreen(
                                access = adminDashboardAccessState,
                                onBack = onAdminBackfunc,
                                onOpenJuneReview = onOpenReviewfunc
                            )
                        } else {
                            // Runs once when the no-access branch is composed. If access later
                            // becomes true, recomposition switches to the dashboard branch and
                            // this effect is cancelled.
                            LaunchedEffect(Unit) {
                                adminAccessEffect(
                                    myQwestsViewModel = myQwestsViewModel,
                                    qwestEngagementViewModel = qwestEngagementViewModel,
                                    profileViewModel = profileViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    adminDashboardAccessState = adminDashboardAccessState,
                                    currentScreen = currentScreen
                                )
                            }
                        }
                    }

                    Screen.JuneQwestReview -> {
                        // Local copy so the admin check and the lambda keys use one value.
                        val juneReviewAccessState = adminAccessState
                        // This screen is gated on isSystemAdmin, not on hasAccess; a null access
                        // state is treated as not an admin.
                        if (juneReviewAccessState?.isSystemAdmin == true) {
                            val onJuneReviewBackfunc = remember(
                                myQwestsViewModel,
                                qwestEngagementViewModel,
                                profileViewModel,
                                rewardsViewModel,
                                juneReviewAccessState
                            ) {
                                {
                                    onJuneReviewBack(
                                        myQwestsViewModel = myQwestsViewModel,
                                        qwestEngagementViewModel = qwestEngagementViewModel,
                                        profileViewModel = profileViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        adminDashboardAccessState = juneReviewAccessState,
                                        currentScreen = currentScreen
                                    )
                                }
                            }
                            JuneQwestReviewScreen(
                                juneQwestViewModel = juneQwestViewModel,
                                onBack = onJuneReviewBackfunc
                            )
                        } else {
                            // Runs once each time the non-admin branch is composed.
                            LaunchedEffect(Unit) {
                                juneReviewEffect(
                                    myQwestsViewModel = myQwestsViewModel,
                                    qwestEngagementViewModel = qwestEngagementViewModel,
                                    profileViewModel = profileViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    adminDashboardAccessState = juneReviewAccessState,
                                    currentScreen = currentScreen
                                )
                            }
                        }
                    }

                    // Settings
                    Screen.Settings -> {
                        // Reading .value during composition subscribes this screen, so a mode
                        // change made anywhere recomposes it with the new selection.
                        val currentAppearanceMode = appearanceModeState.value
                        val onSettingsBackfunc = remember(
                            myQwestsViewModel,
                            qwestEngagementViewModel,
                            profileViewModel,
                            rewardsViewModel,
                            adminAccessState
                        ) {
                            {
                                onSettingsClosed(
                                    myQwestsViewModel = myQwestsViewModel,
                                    qwestEngagementViewModel = qwestEngagementViewModel,
                                    profileViewModel = profileViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    adminDashboardAccessState = adminAccessState,
                                    currentScreen = currentScreen
                                )
                            }
                        }
                        // Writes go through the caller's appearanceModeState, so the new mode is
                        // visible to whatever else reads that state.
                        val onAppearanceChangedfunc = remember(this@MainActivity) {
                            { selectedAppearanceMode: AppAppearanceMode ->
                                onAppearanceChanged(this@MainActivity, appearanceModeState, selectedAppearanceMode)
                            }
                        }
                        SettingsScreen(
                            selectedAppearanceMode = currentAppearanceMode,
                            onAppearanceModeChanged = onAppearanceChangedfunc,
                            onBack = onSettingsBackfunc
                        )
                    }

                    // Account Details
                    Screen.AccountDetails -> {
                        val onAccountBackfunc = remember(
                            myQwestsViewModel,
                            qwestEngagementViewModel,
                            profileViewModel,
                            rewardsViewModel,
                            adminAccessState
                        ) {
                            {
                                onAccountBack(
                                    myQwestsViewModel = myQwestsViewModel,
                                    qwestEngagementViewModel = qwestEngagementViewModel,
                                    profileViewModel = profileViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    adminDashboardAccessState = adminAccessState,
                                    currentScreen = currentScreen
                                )
                            }
                        }
                        // Receives every view model and the current selections. It is the callback
                        // passed as onSignOut below.
                        val onAccountSavefunc = remember(
                            this@MainActivity,
                            myQwestsViewModel,
                            profileViewModel,
                            adminAccessViewModel,
                            juneQwestViewModel,
                            rewardsViewModel,
                            qwestBuilderViewModel,
                            qwestEngagementViewModel
                        ) {
                            {
                                onAccountSave(
                                    activity = this@MainActivity,
                                    myQwestsViewModel = myQwestsViewModel,
                                    qwestEngagementViewModel = qwestEngagementViewModel,
                                    profileViewModel = profileViewModel,
                                    adminAccessViewModel = adminAccessViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    juneQwestViewModel = juneQwestViewModel,
                                    qwestBuilderViewModel = qwestBuilderViewModel,
                                    selectedQwest = selectedQwest,
                                    selectedMyQwestItem = selectedMyQwestItem,
                                    qwestBeingEdited = qwestBeingEdited,
                                    currentScreen = currentScreen
                                )
                            }
                        }
                        AccountDetailsScreen(
                            onBack = onAccountBackfunc,
                            onSignOut = onAccountSavefunc,
                            profileViewModel = profileViewModel
                        )
                    }


                    // Active Quest
                    Screen.ActiveQwest -> {
                        // Local copy so the null check below smart casts.
                        val activeQwest = selectedQwest

                        // With no selected quest, this branch draws nothing.
                        if (activeQwest != null) {
                            val onActiveBackfunc = remember {
                                { onActiveBack(currentScreen) }
                            }
                            val onActiveCompletefunc = remember(
                                myQwestsViewModel,
                                profileViewModel,
                                adminAccessViewModel,
                                rewardsViewModel,
                                qwestEngagementViewModel
                            ) {
                                {
                                    onActiveComplete(
                                        myQwestsViewModel = myQwestsViewModel,
                                        profileViewModel = profileViewModel,
                                        adminAccessViewModel = adminAccessViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        qwestEngagementViewModel = qwestEngagementViewModel
                                    )
                                }
                            }
                            // activeQwest is a key and is passed by value. Selecting a different
                            // quest rebuilds the lambda, so an attempt always carries the quest
                            // this screen is showing.
                            val onActiveAttemptfunc = remember(
                                myQwestsViewModel,
                                profileViewModel,
                                adminAccessViewModel,
                                rewardsViewModel,
                                qwestEngagementViewModel,
                                activeQwest
                            ) {
                                { attemptedQwest: QwestAttempt ->
                                    onActiveAttempt(
                                        activeQwest = activeQwest,
                                        myQwestsViewModel = myQwestsViewModel,
                                        profileViewModel = profileViewModel,
                                        adminAccessViewModel = adminAccessViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        qwestEngagementViewModel = qwestEngagementViewModel,
                                        selectedMyQwestItem = selectedMyQwestItem,
                                        currentScreen = currentScreen,
                                        attemptedQwest = attemptedQwest
                                    )
                                }
                            }

                            ActiveQwestScreen(
                                quest = activeQwest,
                                onBack = onActiveBackfunc,
                                onComplete = onActiveCompletefunc,
                                onAttempt = onActiveAttemptfunc
                            )
                        }
                    }

                    // Completed Quest
                    Screen.CompletedQwest -> {
                        // Local copy so the null check below smart casts.
                        val selectedItem = selectedMyQwestItem

                        if (selectedItem != null) {
                            // The completed screen's back label follows qwestEditorReturnScreen.
                            // Any value besides the editor or beta testing falls back to My
                            // Adventures.
                            val completedBackLabel = when (qwestEditorReturnScreen) {
                                Screen.QwestEditor -> "Back to Quest Editor"
                                Screen.BetaTestQwests -> "Back to Beta Testing"
                                else -> "Back to My Adventures"
                            }
                            val onCompletedBackfunc = remember(
                                myQwestsViewModel,
                                profileViewModel,
                                adminAccessViewModel,
                                rewardsViewModel,
                                qwestEngagementViewModel
                            ) {
                                {
                                    onCompletedBack(
                                        myQwestsViewModel = myQwestsViewModel,
                                        profileViewModel = profileViewModel,
                                        adminAccessViewModel = adminAccessViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        qwestEngagementViewModel = qwestEngagementViewModel
                                    )
                                }
                            }
                            val onCompletedSharefunc = remember(
                                myQwestsViewModel,
                                profileViewModel,
                                adminAccessViewModel,
                                rewardsViewModel,
                                qwestEngagementViewModel,
                                qwestBuilderViewModel
                            ) {
                                {
                                    onCompletedShare(
                                        qwestBuilderViewModel = qwestBuilderViewModel,
                                        myQwestsViewModel = myQwestsViewModel,
                                        profileViewModel = profileViewModel,
                                        adminAccessViewModel = adminAccessViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        qwestEngagementViewModel = qwestEngagementViewModel,
                                        qwestEditorReturnScreen = qwestEditorReturnScreen,
                                        qwestBeingEdited = qwestBeingEdited,
                                        currentScreen = currentScreen
                                    )
                                }
                            }

                            CompletedQwestScreen(
                                attemptId = selectedItem.attempt.id, attemptTitle = selectedItem.qwest.title,
                                completedStopCount = selectedItem.attempt.completedStops, totalStopCount = selectedItem.totalStops, rewardClaimed = selectedItem.attempt.rewardClaimed,
                                isBetaTestPlay = selectedItem.attempt.isBetaTest,
                                rewardEligible = selectedItem.attempt.rewardEligible, rewardIneligibleReason = selectedItem.attempt.rewardIneligibleReason, completedQwestPoints = selectedItem.attempt.pointsResult,
                                completedQwestBadge = selectedItem.attempt.badgeResult, difficulty = selectedItem.qwest.difficulty, routeType = selectedItem.qwest.routeType,
                                backLabel = completedBackLabel, onBack = onCompletedBackfunc,
                                onShare = onCompletedSharefunc
                            )
                        } else {
                            // Runs once when the completed screen has no selected item.
                            LaunchedEffect(Unit) {
                                completedEffect(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, currentScreen)
                            }
                        }
                    }

                    else -> Unit
                }
            }
        }
    }


}
