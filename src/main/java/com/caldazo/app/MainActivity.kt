/*
 * Runs the app's single activity. It builds a Google Play billing manager and a purchase recovery
 * coordinator, reads a beta-invite deep link, and draws one Compose tree whose screen is chosen
 * from a Screen value held in MutableState. Startup restores the server, draft and auth stores and
 * installs a sign-out handler for unauthorized responses. It then sends the user to Login, Home or
 * BetaTestQwests and hides the splash after a delay. Companion helpers navigate by writing the
 * MutableState holders they are given, and some reload view models first. Purchase recovery is
 * requested from several places but runs as one job at a time with at most one queued rerun.
 * Sign-out cancels that job and clears the token, view models and selections.
 */
package com.caldazo.app

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.lifecycle.lifecycleScope
import androidx.lifecycle.viewmodel.compose.viewModel
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase
import com.caldazo.app.billing.GooglePlayBillingManager
import com.caldazo.app.billing.GooglePurchaseRecoveryCoordinator
import com.caldazo.app.models.AdminAccessResponse
import com.caldazo.app.models.BetaInvitation
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.models.ProfileResponse
import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestAttempt
import com.caldazo.app.models.RewardItem
import com.caldazo.app.navigation.Screen
import com.caldazo.app.navigation.WQBottomNavigation
import com.caldazo.app.network.AppAppearanceMode
import com.caldazo.app.network.AppearanceSettingsStore
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.QwestDraftStore
import com.caldazo.app.network.RetrofitClient
import com.caldazo.app.network.ServerSettingsStore
import com.caldazo.app.screens.AccountDetailsScreen
import com.caldazo.app.screens.AchievementsScreen
import com.caldazo.app.screens.ActiveQwestScreen
import com.caldazo.app.screens.AdminDashboardScreen
import com.caldazo.app.screens.AgreementsScreen
import com.caldazo.app.screens.BetaTestQwestsScreen
import com.caldazo.app.screens.CompletedQwestScreen
import com.caldazo.app.screens.ExploreScreen
import com.caldazo.app.screens.HomeScreen
import com.caldazo.app.screens.JuneQwestReviewScreen
import com.caldazo.app.screens.LoginScreen
import com.caldazo.app.screens.MyQwestsScreen
import com.caldazo.app.screens.PendingAccountScreen
import com.caldazo.app.screens.PreviewQwestScreen
import com.caldazo.app.screens.ProfileScreen
import com.caldazo.app.screens.QuestDetailsScreen
import com.caldazo.app.screens.QwestBuilderScreen
import com.caldazo.app.screens.QwestEditorScreen
import com.caldazo.app.screens.QwestGuideScreen
import com.caldazo.app.screens.RegisterScreen
import com.caldazo.app.screens.RewardsScreen
import com.caldazo.app.screens.SettingsScreen
import com.caldazo.app.screens.SplashScreen
import com.caldazo.app.screens.StoreCreditScreen
import com.caldazo.app.screens.TrophyCaseScreen
import com.caldazo.app.ui.theme.CaldaZoTheme
import com.caldazo.app.viewmodel.AdminAccessViewModel
import com.caldazo.app.viewmodel.JuneQwestViewModel
import com.caldazo.app.viewmodel.MyQwestsViewModel
import com.caldazo.app.viewmodel.ProfileViewModel
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import com.caldazo.app.viewmodel.QwestEngagementViewModel
import com.caldazo.app.viewmodel.RewardsViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Hosts the app's single composable, which picks what to draw from a Screen value held in Compose
 * state.
 *
 * Hosts the app's navigation, sign-out and email hand-offs. Screen and selection state arrive as
 * Compose MutableState holders, so the helpers below read and write them in place.
 */
class MainActivity : ComponentActivity() {
    /**
     * Created in onCreate before setContent, so the Play listener and StoreCreditScreen, which
     * reads it through the activity, both find it assigned. onDestroy checks isInitialized before
     * detaching the listener and closing it.
     */
    private lateinit var billingManager: GooglePlayBillingManager
    /**
     * Wraps billingManager and does the recover and inspect work. inspectPurchasesReadOnly returns
     * early while this is not yet assigned, so a request that arrives before onCreate has built it
     * has no effect.
     */
    private lateinit var purchaseInspector: GooglePurchaseRecoveryCoordinator
    /**
     * The one running recovery or inspection coroutine. While it is active, further requests do
     * not start a second job; they only set purchaseInspectionRequestedAgain. Both signOut and
     * onDestroy cancel it.
     */
    private var purchaseInspectionJob: Job? = null
    /**
     * Collapses any number of requests made during a running job into a single extra pass. The
     * job's finally block clears it and starts that pass. signOut and onDestroy set it to false
     * before cancelling, because finally also runs on cancellation and would otherwise relaunch.
     */
    private var purchaseInspectionRequestedAgain: Boolean = false
    /**
     * Fixed at true, so inspectPurchasesReadOnly calls recover() and returns from the launch
     * block. The read-only inspect() branch after it runs only when this value is false.
     */
    private val automaticPurchaseRecoveryEnabled: Boolean = true
    /**
     * Compose-backed counter that starts at 0 and goes up by one after each successful recovery.
     * StoreCreditScreen receives it as recoveryRevision, and because it is snapshot state, every
     * increment recomposes the readers that saw the old value.
     */
    private var storeCreditRecoveryRevision by mutableStateOf(0)

    /**
     * Listener for Play purchase updates. It ignores any result that is not OK or that carries an
     * empty purchase list. Otherwise it posts to the main thread, bails out if the activity is
     * finishing or destroyed or no auth token is stored, and then requests a recovery pass.
     */
    private fun onGooglePurchaseUpdate(
        result: BillingResult,
        purchases: List<Purchase>,
    ) {
        if (result.responseCode != BillingClient.BillingResponseCode.OK || purchases.isEmpty()) return
        // runOnUiThread keeps the job fields and the lifecycleScope launch on the main thread,
        // whichever thread the billing listener is called on.
        runOnUiThread {
            // The checks run again inside the posted block because the activity can finish, or the
            // token can be cleared, between posting and running.
            if (isFinishing || isDestroyed || !AuthTokenStore.hasToken()) return@runOnUiThread
            inspectPurchasesReadOnly()
        }
    }

    /** Recovers Google Play purchases when automatic recovery is enabled, otherwise only inspects them. */
    internal fun inspectPurchasesReadOnly() {
        // Returns with no effect when the coordinator has not been assigned yet or no auth token
        // is stored. This makes every caller safe to call before sign-in.
        if (!this::purchaseInspector.isInitialized || !AuthTokenStore.hasToken()) return
        // A request made while a job is active is not run in parallel. It is remembered and
        // replayed once when the job ends. For example, three calls made during one job produce
        // exactly one extra pass, not three.
        if (purchaseInspectionJob?.isActive == true) {
            purchaseInspectionRequestedAgain = true
            return
        }
        // Launched in lifecycleScope, so the job is cancelled when the activity's lifecycle is
        // destroyed, and its finally block still runs at that point.
        purchaseInspectionJob = lifecycleScope.launch {
            try {
                if (automaticPurchaseRecoveryEnabled) {
                    // recover() yields either Success with a summary of counts or Unavailable with
                    // a message. Apart from the revision increment on Success, both outcomes are
                    // only logged.
                    when (val result = purchaseInspector.recover()) {
                        is GooglePurchaseRecoveryCoordinator.RecoveryResult.Success -> {
                            val summary = result.summary
                            // Signals the UI that store credits may have changed.
                            storeCreditRecoveryRevision += 1
                            Log.d(
                                "WQBillingRecovery",
                                "Recovery: finalized=${summary.completedCount}, retryConsumption=${summary.retryNeededCount}, pending=${summary.pendingCount}, ineligible=${summary.ineligibleCount}, deferred=${summary.deferredCount}",
                            )
                        }
                        is GooglePurchaseRecoveryCoordinator.RecoveryResult.Unavailable -> {
                            Log.d("WQBillingRecovery", "Recovery unavailable: ${result.message}")
                        }
                    }
                    // Returning from the launch block still runs the finally below, so a rerun
                    // queued during recovery is honoured just as it is on the inspect path.
                    return@launch
                }

                // Read-only path. inspect() reports counts of eligible, pending and ineligible
                // purchases. It does not increment storeCreditRecoveryRevision, so store-credit
                // readers are not told that anything changed.
                when (val result = purchaseInspector.inspect()) {
                    is GooglePurchaseRecoveryCoordinator.Result.Success -> {
                        val inspection = result.inspection
                        Log.d(
                            "WQBillingInspection",
                            "Read-only: eligible=${inspection.eligibleCount}, pending=${inspection.pendingCount}, ineligible=${inspection.ineligibleCount}",
                        )
                    }
                    is GooglePurchaseRecoveryCoordinator.Result.Unavailable ->
                        Log.d("WQBillingInspection", "Read-only inspection unavailable: ${result.message}")
                }
            } finally {
                // Runs on normal completion, on an exception and on cancellation. The flag is
                // reset first, so a queued request is dropped rather than kept when the activity
                // is finishing, destroyed or signed out.
                if (purchaseInspectionRequestedAgain) {
                    purchaseInspectionRequestedAgain = false
                    if (!isFinishing && !isDestroyed && AuthTokenStore.hasToken()) {
                        // The coroutine is still inside its finally block here, so the job can
                        // still report itself as active. Clearing the field first keeps the
                        // recursive call from seeing an active job and merely setting the flag
                        // again.
                        purchaseInspectionJob = null
                        inspectPurchasesReadOnly()
                    }
                }
            }
        }
    }

    /**
     * Builds the billing objects and wires the Play listener before setContent, so both the
     * composition and Play callbacks can use them. It then extracts an invite code from the
     * launching intent and sets the themed content.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        billingManager = GooglePlayBillingManager(applicationContext)
        purchaseInspector = GooglePurchaseRecoveryCoordinator(billingManager)
        // Every Play purchase update is routed through onGooglePurchaseUpdate. onDestroy sets this
        // listener back to null before closing the manager.
        billingManager.setPurchaseUpdateListener { result, purchases ->
            onGooglePurchaseUpdate(result, purchases)
        }
        // Only data whose scheme is caldazo and whose host is beta-invite is accepted, and its
        // last path segment becomes the invite code. For example, a last segment of ABC gives ABC.
        // Any other scheme or host, or no data at all, gives null.
        val pendingInviteCode = intent?.data
            ?.takeIf { it.scheme == "caldazo" && it.host == "beta-invite" }
            ?.lastPathSegment
        enableEdgeToEdge()
        setContent {
            // Starts as SYSTEM until the stored mode has been loaded, so the first frames follow
            // the device theme.
            var appearanceMode by remember { mutableStateOf(AppAppearanceMode.SYSTEM) }
            val systemDarkTheme = isSystemInDarkTheme()
            // Keyed on Unit, so it runs once while this content stays composed. The mode loaded
            // from AppearanceSettingsStore replaces the initial SYSTEM value.
            LaunchedEffect(Unit) {
                syncAppearanceMode(appearanceMode) { appearanceMode = it }
            }
            // SYSTEM follows isSystemInDarkTheme, so a change to the device theme recomposes with
            // the new value. LIGHT and DARK ignore the device setting.
            val darkTheme = when (appearanceMode) {
                AppAppearanceMode.SYSTEM -> systemDarkTheme
                AppAppearanceMode.LIGHT -> false
                AppAppearanceMode.DARK -> true
            }

            CaldaZoTheme(darkTheme = darkTheme) {
                // storeCameraEnabled is true only when both BuildConfig flags are true.
                // onInspectPurchases is passed as a bound reference, so calls made from the app
                // reach this activity's job bookkeeping.
                CaldaZoApp(
                    initialInviteCode = pendingInviteCode,
                    themeMode = appearanceMode,
                    onThemeModeChange = { mode ->
                        appearanceMode = mode
                        lifecycleScope.launch {
                            // The local choice is shown immediately; on success it is replaced by
                            // the mode the device store saved, and on failure the local choice stays.
                            appearanceModeSaver.setAppearanceMode(mode).onSuccess { savedMode ->
                                appearanceMode = savedMode
                            }
                        }
                    },
                    onInspectPurchases = ::inspectPurchasesReadOnly,
                    storeCameraEnabled = BuildConfig.ANDROID_READY_PLAYER_ME_CAMERA_ENABLED && BuildConfig.UNREAL_STREAMING_ENABLED,
                    storeCreditRecoveryRevision = storeCreditRecoveryRevision,
                )
            }
        }
    }

    /**
     * Loads the stored appearance mode and hands it to apply.
     */
    private suspend fun syncAppearanceMode(
        current: AppAppearanceMode,
        apply: (AppAppearanceMode) -> Unit
    ) {
        // A temporary state holder lets the MutableState-writing loader be reused. Only the value
        // left in it after loading is passed to apply. If loading throws, the exception propagates
        // and apply is never called.
        val appearanceMode = mutableStateOf(current)
        loadAppearanceMode(this, appearanceMode)
        apply(appearanceMode.value)
    }

    /**
     * Keeps the appearance mode the user picks. QwestApi has no appearance endpoint, so the device's
     * AppearanceSettingsStore holds it, and the saved mode is handed back.
     */
    private val appearanceModeSaver = object {
        // runCatching turns a failed save into a failed Result, which onThemeModeChange ignores,
        // leaving the local choice in place. On success the same mode that came in is returned, so
        // the caller's reassignment keeps the value it already set.
        suspend fun setAppearanceMode(mode: AppAppearanceMode): Result<AppAppearanceMode> = runCatching {
            saveAppearanceMode(this@MainActivity, mode)
            mode
        }
    }

    /**
     * Each return to the foreground requests a recovery pass. The request has no effect before
     * sign-in and is merged with a pass that is already running.
     */
    override fun onResume() {
        super.onResume()
        inspectPurchasesReadOnly()
    }

    override fun onDestroy() {
        // The rerun flag is cleared before the job is cancelled, so the job's finally block does
        // not start a new pass during teardown.
        purchaseInspectionRequestedAgain = false
        purchaseInspectionJob?.cancel()
        // Billing cleanup is skipped when the manager was never assigned.
        if (::billingManager.isInitialized) {
            // The listener is detached before close, so Play callbacks that arrive late do not
            // reach this activity.
            billingManager.setPurchaseUpdateListener(null)
            billingManager.close()
        }
        super.onDestroy()
    }

    /**
     * initialInviteCode is a beta invitation from the deep link, redeemed once the user is signed
     * in. themeMode belongs to the caller; the Settings screen reads it and reports changes through
     * onThemeModeChange.
     */
    @Composable
    fun CaldaZoApp(
        initialInviteCode: String?,
        themeMode: AppAppearanceMode,
        onThemeModeChange: (AppAppearanceMode) -> Unit,
        onInspectPurchases: () -> Unit,
        storeCameraEnabled: Boolean,
        storeCreditRecoveryRevision: Int,
    ) {
        // Stays true until startup's delay ends. Because it is checked first below, only
        // SplashScreen is drawn while it is true, even after a starting screen has been chosen.
        val showSplash = remember { mutableStateOf(true) }
        // Set to true by startup once the token check has picked the starting screen. If the
        // splash is gone while this is still false, a spinner is drawn instead of any screen.
        val isInitialized = remember { mutableStateOf(false) }
        // The single navigation state. Every helper moves the app by writing this holder. Login is
        // only the starting value; startup replaces it with Login, Home or BetaTestQwests.
        val currentScreen = remember { mutableStateOf(Screen.Login) }
        // The qwest shown by QuestDetails and ActiveQwest. The helpers that start, resume or test
        // a qwest write it before switching screen.
        val selectedQwest = remember { mutableStateOf<Qwest?>(null) }
        // The attempt shown by CompletedQwest. It is set from a My Qwests item, from a reward's
        // completed attempt, or built locally by showCompletedQwest from a finished run.
        val selectedMyQwestItem = remember { mutableStateOf<MyQwestItem?>(null) }
        // The qwest in the builder flow. QwestEditor and QwestPreview read it, and each draws a
        // fallback message instead when it is null. sign-out nulls it.
        val qwestBeingEdited = remember { mutableStateOf<Qwest?>(null) }
        // Where ActiveQwest and CompletedQwest return to (MyQwests, QwestEditor or BetaTestQwests);
        // the completed screen reads it for its back label.
        val activeQwestReturnScreen = remember { mutableStateOf(Screen.MyQwests) }
        // Where the QuestDetails back button goes. showExploreQwestDetails sets it to Explore and
        // showMyQwestDetails sets it to MyQwests.
        val questDetailsReturnScreen = remember { mutableStateOf(Screen.Explore) }
        // Copied from the parameter only on first composition. Because remember has no key, a
        // different initialInviteCode passed later is ignored.
        val inviteCode = remember { mutableStateOf(initialInviteCode) }
        // A token handed over by LoginScreen when the agreements must be accepted. The Agreements
        // branch draws only when it is non-blank, and the accept and decline paths clear it.
        val agreementToken = remember { mutableStateOf<String?>(null) }
        // viewModel() here resolves against the activity's ViewModelStore. The same instances
        // therefore survive recomposition and configuration changes, and every screen and helper
        // receives the same objects.
        val myQwestsViewModel: MyQwestsViewModel = viewModel()
        val profileViewModel: ProfileViewModel = viewModel()
        val adminAccessViewModel: AdminAccessViewModel = viewModel()
        val juneQwestViewModel: JuneQwestViewModel = viewModel()
        val rewardsViewModel: RewardsViewModel = viewModel()
        val qwestBuilderViewModel: QwestBuilderViewModel = viewModel()
        val qwestEngagementViewModel: QwestEngagementViewModel = viewModel()
        // collectAsState turns the view model flows into State. The holders themselves are passed
        // down, so helpers read the latest profile and access values at the moment they run.
        val profileState = profileViewModel.profile.collectAsState()
        val adminAccessState = adminAccessViewModel.access.collectAsState()
        // Read with delegation, so a change in loading or in the error message recomposes
        // CaldaZoApp and reaches PreviewQwestScreen.
        val isQwestBuilderLoading by qwestBuilderViewModel.isLoading.collectAsState()
        val qwestBuilderErrorMessage by qwestBuilderViewModel.submitErrorMessage.collectAsState()

        /**
         * Runs the app startup setup once, picks the starting screen
         * and then hides the splash screen.
         */
        LaunchedEffect(Unit) {
            // Keyed on Unit, so startup runs once while CaldaZoApp stays composed. The holders
            // passed in are the same ones the UI reads, so startup's writes switch screens
            // directly.
            startup(
                activity = this@MainActivity,
                qwestBuilderViewModel = qwestBuilderViewModel,
                myQwestsViewModel = myQwestsViewModel,
                profileViewModel = profileViewModel,
                adminAccessViewModel = adminAccessViewModel,
                juneQwestViewModel = juneQwestViewModel,
                rewardsViewModel = rewardsViewModel,
                qwestEngagementViewModel = qwestEngagementViewModel,
                selectedQwest = selectedQwest,
                selectedMyQwest = selectedMyQwestItem,
                selectedBuilderQwest = qwestBeingEdited,
                currentScreen = currentScreen,
                pendingBetaInviteToken = inviteCode,
                authChecked = isInitialized,
                showSplash = showSplash
            )
        }

        when {
            showSplash.value -> SplashScreen()
            // A plain spinner with no screen. It is drawn only if the splash has been hidden
            // before startup has set isInitialized.
            !isInitialized.value -> {
                Box(
                    modifier = Modifier.fillMaxSize(),
                    contentAlignment = Alignment.TopStart
                ) {
                    CircularProgressIndicator()
                }
            }

            // Screens shown inside the main scaffold with its bottom bar.
            currentScreen.value in setOf(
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
                // The bottom bar and the content share the same currentScreen holder. A tap either
                // repaints the content inside this Scaffold or, for a screen outside the set
                // above, drops the Scaffold entirely.
                Scaffold(
                    bottomBar = {
                        bottomNavigationContent(
                            myQwestsViewModel = myQwestsViewModel,
                            qwestEngagementViewModel = qwestEngagementViewModel,
                            profileViewModel = profileViewModel,
                            rewardsViewModel = rewardsViewModel,
                            adminAccessResponse = adminAccessState,
                            currentScreen = currentScreen
                        )
                    }
                ) { paddingValues ->
                    mainContent(
                        myQwestsViewModel = myQwestsViewModel,
                        qwestEngagementViewModel = qwestEngagementViewModel,
                        profileViewModel = profileViewModel,
                        rewardsViewModel = rewardsViewModel,
                        adminAccessState = adminAccessState,
                        qwestBuilderViewModel = qwestBuilderViewModel,
                        activity = this@MainActivity,
                        adminAccessViewModel = adminAccessViewModel,
                        juneQwestViewModel = juneQwestViewModel,
                        screen = currentScreen,
                        selectedQwest = selectedQwest,
                        qwestOrigin = activeQwestReturnScreen,
                        browseOrigin = questDetailsReturnScreen,
                        selectedMyQwestItem = selectedMyQwestItem,
                        profileState = profileState,
                        editingQwest = qwestBeingEdited,
                        innerPadding = paddingValues
                    )
                }
            }

            else -> {
                // Screens outside the scaffold set are drawn full-screen with no bottom bar. Any
                // Screen value not matched here draws nothing.
                when (currentScreen.value) {
                    Screen.QwestEditor -> {
                        // Copied into a local val because a state holder's value cannot be
                        // smart cast; the null check below only narrows this local.
                        val initialQwest = qwestBeingEdited.value

                        if (initialQwest != null) {
                            val currentUser = profileState.value?.user
                            // A null profile or a null user counts as not allowed, because of the
                            // == true comparison.
                            val canSelfPublishQwests = currentUser?.canSelfPublishQwests == true

                            // Built once with no keys. The helper receives the holder itself, so
                            // the lambda captures nothing stale, and QwestEditorScreen gets the
                            // same instance on every recomposition.
                            val onEditorBackStable = remember {
                                { openQwestBuilder(currentScreen) }
                            }

                            // qwestBeingEdited and currentScreen are read through their state
                            // holders when the lambda runs, not when it is created. So the
                            // remembered lambda always sees the current values even though it is
                            // built only once.
                            val onPreviewStable = remember {
                                { qwestToPreview: Qwest -> showQwestPreview(qwestBeingEdited, currentScreen, qwestToPreview) }
                            }

                            // A test run stores the qwest in selectedQwest and sets
                            // activeQwestReturnScreen to QwestEditor. Leaving the run, or leaving
                            // its completed screen, therefore returns to the editor.
                            val onTestRunStable = remember {
                                { qwestToTest: Qwest ->
                                    startTestQwest(
                                        selectedQwest,
                                        activeQwestReturnScreen,
                                        currentScreen,
                                        qwestToTest
                                    )
                                }
                            }

                            // The invitation emailer bound to the activity, rebuilt only if the
                            // activity instance changes.
                            val onEmailInvitationStable = remember(this@MainActivity) {
                                // The lambda opens a chooser with a prefilled invitation email
                                // addressed to the invitation's creator.
                                betaInvitationHandler(this@MainActivity)
                            }

                            // Each edit the editor reports overwrites qwestBeingEdited, so the
                            // preview and later editor visits start from the latest version.
                            val onQwestChangedStable = remember {
                                { changedQwest: Qwest -> updateCurrentQwest(qwestBeingEdited, changedQwest) }
                            }

                            QwestEditorScreen(
                                initialQwest = initialQwest,
                                canSelfPublish = canSelfPublishQwests,
                                onPreview = onPreviewStable,
                                onTestRun = onTestRunStable,
                                onEmailInvitation = onEmailInvitationStable,
                                onQwestChanged = onQwestChangedStable,
                                onBackClicked = onEditorBackStable,
                                qwestBuilderViewModel = qwestBuilderViewModel
                            )
                        } else {
                            // Fallback shown when the editor is current but no qwest is held. No
                            // navigation happens from this text.
                            Text(
                                text = "No Quest was selected.",
                                modifier = Modifier.padding(24.dp)
                            )
                        }
                    }

                    Screen.Login -> {
                        // The keys only decide when the lambda object is rebuilt. currentScreen
                        // and inviteCode are still read at call time through their holders.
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
                                // After sign-in, all user data reloads and a purchase pass is
                                // requested. The user then goes to BetaTestQwests if an invite
                                // code is pending, and to Home otherwise.
                                onSignedIn(
                                    myQwestsModel = myQwestsViewModel,
                                    profileModel = profileViewModel,
                                    adminModel = adminAccessViewModel,
                                    rewardsModel = rewardsViewModel,
                                    builderModel = qwestBuilderViewModel,
                                    activity = this@MainActivity,
                                    engagementModel = qwestEngagementViewModel,
                                    screenState = currentScreen,
                                    inviteCodeState = inviteCode
                                )
                            }
                        }

                        // The token from LoginScreen is stored before Agreements opens, because
                        // that branch reads it on its first draw.
                        val onAgreementRequiredStable = remember {
                            { token: String ->
                                openAgreements(
                                    tokenState = agreementToken,
                                    screenState = currentScreen,
                                    token = token
                                )
                            }
                        }

                        val onCreateAccountStable = remember {
                            { openRegister(currentScreen) }
                        }

                        LoginScreen(
                            onLoginSuccess = onLoginSubmitStable,
                            onAgreementRequired = onAgreementRequiredStable,
                            onCreateAccount = onCreateAccountStable
                        )
                    }

                    Screen.Register -> {
                        val onRegisterBackStable = remember {
                            { openLogin(currentScreen) }
                        }

                        // RegisterScreen reports the address and the verification link. A chooser
                        // then opens with a mailto draft carrying the link.
                        val onRegisterSubmitted = remember(this@MainActivity) {
                            { recipient: String, verificationUrl: String ->
                                sendVerificationFromRegister(this@MainActivity, recipient, verificationUrl)
                            }
                        }

                        // Opens the device's email app, and falls back to a mailto chooser when
                        // launching it throws.
                        val onOpenEmailAppfunc = remember(this@MainActivity) {
                            { openEmail(this@MainActivity) }
                        }

                        // Moves on to PendingAccount after registration has been submitted.
                        val onContinueAccountSetupfunc = remember {
                            { openPendingAccount(currentScreen) }
                        }

                        val onBackToLoginAfterSubmitfunc = remember {
                            { openLoginFromRegister(currentScreen) }
                        }
                        RegisterScreen(
                            onBack = onRegisterBackStable,
                            onRegisterSubmit = onRegisterSubmitted,
                            onOpenEmailApp = onOpenEmailAppfunc,
                            onContinueAccountSetup = onContinueAccountSetupfunc,
                            onBackToLoginAfterSubmit = onBackToLoginAfterSubmitfunc

                        )
                    }

                    Screen.PendingAccount -> {
                        val onPendingResendfunc = remember(this@MainActivity) {
                            { email: String, password: String ->
                                sendVerificationFromPendingAccount(this@MainActivity, email, password)
                            }
                        }

                        val onPendingBackfunc = remember {
                            { openRegisterFromPendingAccount(currentScreen) }
                        }

                        val onPendingBackToLoginfunc = remember {
                            { openLoginFromPendingAccount(currentScreen) }
                        }

                        PendingAccountScreen(
                            onSendVerificationEmail = onPendingResendfunc,
                            onBackToCreateAccount = onPendingBackfunc,
                            onBackToLogin = onPendingBackToLoginfunc
                        )
                    }

                    Screen.Agreements -> {
                        val terms = agreementToken.value

                        // isNullOrBlank sends a null, empty or whitespace-only token down the
                        // Login branch.
                        if (!terms.isNullOrBlank()) {
                            // Accepting clears the token, reloads user data, requests a purchase
                            // pass and opens Home. The view models and the activity are the keys
                            // that decide when this lambda is rebuilt.
                            val onAgreementsAcceptfunc = remember(
                                myQwestsViewModel,
                                profileViewModel,
                                adminAccessViewModel,
                                rewardsViewModel,
                                qwestEngagementViewModel,
                                this@MainActivity
                            ) {
                                {
                                    finishAgreements(
                                        this@MainActivity,
                                        agreementToken,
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
                                { leaveAgreementsToLogin(agreementToken, currentScreen) }
                            }

                            AgreementsScreen(
                                agreementToken = terms,
                                onAccepted = onAgreementsAcceptfunc,
                                onBackToLogin = onAgreementsDeclinefunc
                            )
                        } else {
                            // Without a token the screen cannot be drawn. This effect runs once
                            // and switches to Login, which leaves this branch.
                            LaunchedEffect(Unit) {
                                navigateToLogin(currentScreen)
                            }
                        }
                    }

                    Screen.Achievements -> {
                        // adminAccessState is a key like the view models; the state holder and the
                        // view model keys stay stable for the activity's lifetime.
                        val onAchievementsBackfunc = remember(
                            myQwestsViewModel,
                            qwestEngagementViewModel,
                            profileViewModel,
                            rewardsViewModel,
                            adminAccessState
                        ) {
                            {
                                backToProfileFromAchievements(
                                    myQwestsViewModel = myQwestsViewModel,
                                    engagementViewModel = qwestEngagementViewModel,
                                    profileViewModel = profileViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    adminAccessState = adminAccessState,
                                    screenState = currentScreen
                                )
                            }
                        }
                        AchievementsScreen(
                            onBack = onAchievementsBackfunc,
                            qwestBuilderViewModel = qwestBuilderViewModel
                        )
                    }

                    Screen.TrophyCase -> {
                        // Wired the same way as Achievements. Back goes to Profile through
                        // navigateTo, which reloads the profile first.
                        val onTrophyCaseBackfunc = remember(
                            myQwestsViewModel,
                            qwestEngagementViewModel,
                            profileViewModel,
                            rewardsViewModel,
                            adminAccessState
                        ) {
                            {
                                backToProfileFromTrophyCase(
                                    myQwestsViewModel = myQwestsViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    profileViewModel = profileViewModel,
                                    engagementViewModel = qwestEngagementViewModel,
                                    adminAccessState = adminAccessState,
                                    screenState = currentScreen
                                )
                            }
                        }
                        TrophyCaseScreen(
                            onBack = onTrophyCaseBackfunc,
                            profileViewModel = profileViewModel
                        )
                    }

                    Screen.QuestDetails -> {
                        // When no qwest is selected nothing is drawn, and no effect moves the user
                        // elsewhere.
                        val quest = selectedQwest.value

                        if (quest != null) {
                            // Compares only against MyQwests. Explore, or any other stored origin,
                            // gets the Explore label.
                            val detailsBackLabel = if (questDetailsReturnScreen.value != Screen.MyQwests) {
                                "Back to Explore"
                            } else {
                                "Back to My Adventures"
                            }

                            val onQuestDetailsBackfunc = remember {
                                { goToReturnScreen(questDetailsReturnScreen, currentScreen) }
                            }

                            // Starting from the details screen always sets the active qwest's
                            // return screen to MyQwests, whichever screen the details were opened
                            // from.
                            val onQuestDetailsStartfunc = remember {
                                { startActiveQwest(activeQwestReturnScreen, currentScreen) }
                            }

                            QuestDetailsScreen(
                                qwest = quest,
                                onBackClick = onQuestDetailsBackfunc,
                                onStartClick = onQuestDetailsStartfunc,
                                backButtonText = detailsBackLabel,
                                engagementViewModel = qwestEngagementViewModel
                            )
                        }
                    }

                    Screen.QwestPreview -> {
                        // Shows qwestBeingEdited, which showQwestPreview set just before it
                        // switched to this screen.
                        val previewQwest = qwestBeingEdited.value

                        if (previewQwest != null) {
                            val onPreviewBackfunc = remember {
                                { openQwestEditor(currentScreen) }
                            }

                            // Keyed on the builder view model. Publishing submits by id; only on
                            // success is the returned qwest stored and the editor reopened.
                            // Meanwhile isQwestBuilderLoading and qwestBuilderErrorMessage report
                            // progress and failure.
                            val onPreviewPublishfunc = remember(qwestBuilderViewModel) {
                                { quest: Qwest ->
                                    submitQwestFromBuilder(
                                        qwestBuilderViewModel = qwestBuilderViewModel,
                                        qwestState = qwestBeingEdited,
                                        screenState = currentScreen,
                                        qwestToSubmit = quest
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
                            Text(
                                text = "No Quest selected.",
                                modifier = Modifier.padding(24.dp)
                            )
                        }
                    }

                    Screen.AdminDashboard -> {
                        // Read once into a local, so the access check and the dashboard both use
                        // the same response.
                        val adminDashboardAccessState = adminAccessState.value
                        // A null response, or hasAccess being false, sends the user to Profile
                        // instead of drawing the dashboard.
                        if (adminDashboardAccessState?.hasAccess == true) {
                            // The current access object is a key, so a new response rebuilds the
                            // callback. The helper still reads access through adminAccessState at
                            // the moment it runs.
                            val onAdminBackfunc = remember(
                                myQwestsViewModel,
                                qwestEngagementViewModel,
                                profileViewModel,
                                rewardsViewModel,
                                adminDashboardAccessState
                            ) {
                                {
                                    backToProfileFromAdminDashboard(
                                        myQwestsViewModel = myQwestsViewModel,
                                        engagementViewModel = qwestEngagementViewModel,
                                        profileViewModel = profileViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        adminAccessState = adminAccessState,
                                        screenState = currentScreen
                                    )
                                }
                            }
                            // navigateTo lets JuneQwestReview through only when isSystemAdmin is
                            // true. A response with hasAccess true and isSystemAdmin false
                            // therefore stays on the dashboard when this is tapped.
                            val onOpenReviewfunc = remember(
                                myQwestsViewModel,
                                qwestEngagementViewModel,
                                profileViewModel,
                                rewardsViewModel,
                                adminDashboardAccessState
                            ) {
                                {
                                    openJuneQwestReview(
                                        myQwestsViewModel = myQwestsViewModel,
                                        engagementViewModel = qwestEngagementViewModel,
                                        profileViewModel = profileViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        adminAccessState = adminAccessState,
                                        screenState = currentScreen
                                    )
                                }
                            }

                            AdminDashboardScreen(
                                access = adminDashboardAccessState,
                                onBackClick = onAdminBackfunc,
                                onJuneReviewClick = onOpenReviewfunc
                            )
                        } else {
                            // Runs once. navigateTo with Profile reloads the profile and leaves
                            // this screen.
                            LaunchedEffect(Unit) {
                                navigateToProfile(
                                    myQwestsViewModel = myQwestsViewModel,
                                    qwestEngagementViewModel = qwestEngagementViewModel,
                                    profileViewModel = profileViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    adminAccess = adminAccessState,
                                    currentScreen = currentScreen
                                )
                            }
                        }
                    }

                    Screen.JuneQwestReview -> {
                        val juneReviewAccessState = adminAccessState.value
                        // This screen requires isSystemAdmin, not hasAccess.
                        if (juneReviewAccessState?.isSystemAdmin == true) {
                            val onJuneReviewBackfunc = remember(
                                myQwestsViewModel,
                                qwestEngagementViewModel,
                                profileViewModel,
                                rewardsViewModel,
                                juneReviewAccessState
                            ) {
                                {
                                    // Back goes to the dashboard through navigateTo, so it
                                    // switches only if hasAccess is true at that moment.
                                    openAdminDashboard(
                                        myQwestsViewModel = myQwestsViewModel,
                                        engagementViewModel = qwestEngagementViewModel,
                                        profileViewModel = profileViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        adminAccessState = adminAccessState,
                                        screenState = currentScreen
                                    )
                                }
                            }
                            JuneQwestReviewScreen(
                                juneQwestViewModel = juneQwestViewModel,
                                onBack = onJuneReviewBackfunc
                            )
                        } else {
                            // Without system admin rights this effect runs once and moves the user
                            // to Profile.
                            LaunchedEffect(Unit) {
                                navigateToProfileFromJuneReview(
                                    myQwestsViewModel = myQwestsViewModel,
                                    qwestEngagementViewModel = qwestEngagementViewModel,
                                    profileViewModel = profileViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    adminAccess = adminAccessState,
                                    currentScreen = currentScreen
                                )
                            }
                        }
                    }

                    // Settings
                    Screen.Settings -> {
                        // themeMode is the caller's state, so a mode change made anywhere
                        // recomposes this screen with the new selection.
                        val currentAppearanceMode = themeMode
                        val onSettingsBackfunc = remember(
                            myQwestsViewModel,
                            qwestEngagementViewModel,
                            profileViewModel,
                            rewardsViewModel,
                            adminAccessState
                        ) {
                            {
                                backToProfileFromSettings(
                                    myQwestsViewModel = myQwestsViewModel,
                                    engagementViewModel = qwestEngagementViewModel,
                                    profileViewModel = profileViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    adminAccessState = adminAccessState,
                                    screenState = currentScreen
                                )
                            }
                        }
                        // Writes go through the caller's onThemeModeChange, which switches the theme
                        // and saves the mode.
                        val onAppearanceChangedfunc = remember(onThemeModeChange) {
                            { selectedAppearanceMode: AppAppearanceMode ->
                                onThemeModeChange(selectedAppearanceMode)
                            }
                        }
                        SettingsScreen(
                            appearanceMode = currentAppearanceMode,
                            onAppearanceModeChanged = onAppearanceChangedfunc,
                            onBackClick = onSettingsBackfunc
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
                                backToProfileFromAccountDetails(
                                    myQwestsViewModel = myQwestsViewModel,
                                    engagementViewModel = qwestEngagementViewModel,
                                    profileViewModel = profileViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    adminAccessState = adminAccessState,
                                    screenState = currentScreen
                                )
                            }
                        }
                        // Sign-out stops purchase work, clears the token, every view model and the
                        // three selections, and then shows Login.
                        val onAccountSignOutfunc = remember(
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
                                confirmSignOut(
                                    activity = this@MainActivity,
                                    myQwestsViewModel = myQwestsViewModel,
                                    qwestEngagementViewModel = qwestEngagementViewModel,
                                    profileViewModel = profileViewModel,
                                    adminAccessViewModel = adminAccessViewModel,
                                    rewardsViewModel = rewardsViewModel,
                                    juneQwestViewModel = juneQwestViewModel,
                                    qwestBuilderViewModel = qwestBuilderViewModel,
                                    selectedQwestState = selectedQwest,
                                    selectedMyQwestState = selectedMyQwestItem,
                                    editingQwestState = qwestBeingEdited,
                                    screenState = currentScreen
                                )
                            }
                        }
                        AccountDetailsScreen(
                            onBack = onAccountBackfunc,
                            onSignOut = onAccountSignOutfunc,
                            profileViewModel = profileViewModel
                        )
                    }


                    // Active Quest
                    Screen.ActiveQwest -> {
                        val activeQwest = selectedQwest.value

                        // Nothing is drawn without a selected qwest.
                        if (activeQwest != null) {
                            // Back always goes to QuestDetails, whether the run began from My
                            // Qwests, the editor or beta testing.
                            val onActiveBackfunc = remember {
                                { openQuestDetails(currentScreen) }
                            }
                            // Passed as onStopCompleted. It reloads all user data without changing
                            // screen.
                            val onActiveCompletefunc = remember(
                                myQwestsViewModel,
                                profileViewModel,
                                adminAccessViewModel,
                                rewardsViewModel,
                                qwestEngagementViewModel
                            ) {
                                {
                                    reloadUserData(
                                        myQwestsViewModel = myQwestsViewModel,
                                        profileViewModel = profileViewModel,
                                        adminAccessViewModel = adminAccessViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        qwestEngagementViewModel = qwestEngagementViewModel
                                    )
                                }
                            }
                            // activeQwest is a key, so switching to another qwest builds a new
                            // callback. That keeps the right qwest paired with the attempt in the
                            // MyQwestItem it builds.
                            val onActiveAttemptfunc = remember(
                                myQwestsViewModel,
                                profileViewModel,
                                adminAccessViewModel,
                                rewardsViewModel,
                                qwestEngagementViewModel,
                                activeQwest
                            ) {
                                { attempt: QwestAttempt ->
                                    showCompletedQwest(
                                        qwest = activeQwest,
                                        myQwestsViewModel = myQwestsViewModel,
                                        profileViewModel = profileViewModel,
                                        adminAccessViewModel = adminAccessViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        qwestEngagementViewModel = qwestEngagementViewModel,
                                        selectedMyQwestItemState = selectedMyQwestItem,
                                        currentScreenState = currentScreen,
                                        completedAttempt = attempt
                                    )
                                }
                            }

                            ActiveQwestScreen(
                                quest = activeQwest,
                                onBack = onActiveBackfunc,
                                onStopCompleted = onActiveCompletefunc,
                                onAttemptCompleted = onActiveAttemptfunc
                            )
                        }
                    }

                    // Completed Quest
                    Screen.CompletedQwest -> {
                        val selectedItem = selectedMyQwestItem.value

                        if (selectedItem != null) {
                            // The completed screen's back label follows activeQwestReturnScreen.
                            // Any value besides the editor or beta testing falls back to My
                            // Adventures.
                            val completedBackLabel = when (activeQwestReturnScreen.value) {
                                Screen.QwestEditor -> "Back to Quest Editor"
                                Screen.BetaTestQwests -> "Back to Beta Testing"
                                else -> "Back to My Adventures"
                            }
                            // After a reward claim all user data reloads, and the screen stays
                            // where it is.
                            val onCompletedRewardClaimedfunc = remember(
                                myQwestsViewModel,
                                profileViewModel,
                                adminAccessViewModel,
                                rewardsViewModel,
                                qwestEngagementViewModel
                            ) {
                                {
                                    reloadUserDataAfterRewardClaim(
                                        myQwestsViewModel = myQwestsViewModel,
                                        profileViewModel = profileViewModel,
                                        adminAccessViewModel = adminAccessViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        qwestEngagementViewModel = qwestEngagementViewModel
                                    )
                                }
                            }
                            // Leaving reloads user data and goes to the stored return screen. On
                            // the way it reloads the edited qwest or the beta list.
                            val onCompletedLeavefunc = remember(
                                myQwestsViewModel,
                                profileViewModel,
                                adminAccessViewModel,
                                rewardsViewModel,
                                qwestEngagementViewModel,
                                qwestBuilderViewModel
                            ) {
                                {
                                    leaveCompletedQwest(
                                        qwestBuilderViewModel = qwestBuilderViewModel,
                                        myQwestsViewModel = myQwestsViewModel,
                                        profileViewModel = profileViewModel,
                                        adminAccessViewModel = adminAccessViewModel,
                                        rewardsViewModel = rewardsViewModel,
                                        qwestEngagementViewModel = qwestEngagementViewModel,
                                        returnScreenState = activeQwestReturnScreen,
                                        editingQwestState = qwestBeingEdited,
                                        screenState = currentScreen
                                    )
                                }
                            }

                            // Every value comes from the selected MyQwestItem. When
                            // showCompletedQwest built the item locally, its totalStops may be the
                            // completed count.
                            CompletedQwestScreen(
                                attemptId = selectedItem.attempt.id, attemptTitle = selectedItem.qwest.title,
                                completedStopCount = selectedItem.attempt.completedStops, totalStopCount = selectedItem.totalStops, rewardClaimed = selectedItem.attempt.rewardClaimed,
                                isBetaTestPlay = selectedItem.attempt.isBetaTest,
                                rewardEligible = selectedItem.attempt.rewardEligible, rewardIneligibleReason = selectedItem.attempt.rewardIneligibleReason, completedQwestPoints = selectedItem.attempt.pointsResult,
                                completedQwestBadge = selectedItem.attempt.badgeResult, difficulty = selectedItem.qwest.difficulty, routeType = selectedItem.qwest.routeType,
                                backLabel = completedBackLabel, onRewardClaimed = onCompletedRewardClaimedfunc,
                                onBack = onCompletedLeavefunc
                            )
                        } else {
                            // With no item, this effect runs once and moves to MyQwests, reloading
                            // its list first.
                            LaunchedEffect(Unit) {
                                navigateToMyQwests(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, currentScreen)
                            }
                        }
                    }

                    else -> Unit
                }
            }
        }
    }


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
        // innerPadding comes from the Scaffold and keeps the content clear of the bottom bar.
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
            contentAlignment = Alignment.TopStart,
        ) {
            // The callbacks in this block are plain lambdas, rebuilt on each composition, unlike
            // the remembered ones in CaldaZoApp.
            when (screen.value) {
                // HomeScreen takes its callbacks by position: explore, my qwests, builder, beta
                // tests, rewards, store credit, guide, start a qwest, profile, and then the two
                // view models.
                Screen.Home -> HomeScreen(
                    { openExplore(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen) },
                    { openMyQwests(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen) },
                    { openQwestBuilder(screen) },
                    { openBetaTestQwests(screen) },
                    { openRewards(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen) },
                    { openStoreCredit(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen) },
                    { openQwestGuide(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen) },
                    { qwest -> startMyQwest(selectedQwest, qwestOrigin, screen, qwest) },
                    { openProfile(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen) },
                    profileViewModel,
                    myQwestsViewModel,
                )
                // Tapping a qwest stores it, records Explore as the origin and opens QuestDetails.
                Screen.Explore -> ExploreScreen(
                    onQwestSelected = { qwest -> showExploreQwestDetails(selectedQwest, browseOrigin, screen, qwest) },
                    engagementViewModel = qwestEngagementViewModel,
                )
                Screen.MyQwests -> {
                    // There are three entry points. An in-progress qwest opens ActiveQwest, a
                    // finished item opens CompletedQwest, and a saved qwest opens QuestDetails.
                    // Each one records MyQwests as the place to return to.
                    MyQwestsScreen(
                        onQwestSelected = { qwest -> resumeQwestFromMyQwests(selectedQwest, qwestOrigin, screen, qwest) },
                        onMyQwestItemSelected = { item -> openCompletedQwest(selectedMyQwestItem, qwestOrigin, screen, item) },
                        onSavedQwestSelected = { qwest -> showMyQwestDetails(selectedQwest, browseOrigin, screen, qwest) },
                        engagementViewModel = qwestEngagementViewModel,
                        myQwestsViewModel = myQwestsViewModel,
                    )
                }
                Screen.Rewards -> {
                    // A reward opens its completed attempt only if MyQwestsViewModel still holds
                    // it. A claim reloads qwests and the profile but not the rewards list.
                    RewardsScreen(
                        onRewardSelected = { rewardItem ->
                            openRewardQwest(myQwestsViewModel, selectedMyQwestItem, qwestOrigin, screen, rewardItem)
                        },
                        onRewardClaimed = { reloadQwestsAndProfile(myQwestsViewModel, profileViewModel) },
                        rewardsViewModel = rewardsViewModel,
                    )
                }
                Screen.Profile -> {
                    // The value is read once per composition. A null response counts as no access
                    // because of the == true comparison.
                    val admin = adminAccessState.value
                    // ProfileScreen callbacks are positional: sign out, settings, achievements,
                    // trophy case, back to my qwests, account details, sign out after account
                    // deletion, the admin flag, and open admin dashboard.
                    ProfileScreen(
                        {
                            signOutFromProfile(activity, myQwestsViewModel, profileViewModel, adminAccessViewModel, juneQwestViewModel, rewardsViewModel, qwestBuilderViewModel, qwestEngagementViewModel, selectedQwest, selectedMyQwestItem, editingQwest, screen)
                        },
                        { openSettings(screen) },
                        { openAchievements(screen) },
                        { openTrophyCase(screen) },
                        { backToMyQwests(screen) },
                        { openAccountDetails(screen) },
                        {
                            signOutAfterAccountDeleted(activity, myQwestsViewModel, profileViewModel, adminAccessViewModel, juneQwestViewModel, rewardsViewModel, qwestBuilderViewModel, qwestEngagementViewModel, selectedQwest, selectedMyQwestItem, editingQwest, screen)
                        },
                        admin?.hasAccess == true,
                        {
                            openAdminDashboard(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccessState, screen)
                        },
                        profileViewModel,
                    )
                }
                Screen.BetaTestQwests -> {
                    // Back goes Home, and a tapped qwest runs with BetaTestQwests as its return
                    // screen. currentUserId stays null until the profile has loaded.
                    BetaTestQwestsScreen(
                        onBackClick = { backToHome(screen) },
                        onQwestClick = { qwest -> startBetaTestQwest(selectedQwest, qwestOrigin, screen, qwest) },
                        currentUserId = profileState.value?.user?.id,
                        viewModel = qwestBuilderViewModel,
                    )
                }
                Screen.QwestBuilder -> {
                    val canCreate = profileState.value?.user?.canSelfPublishQwests == true
                    // Opening a qwest in the editor stores it in editingQwest and switches to
                    // QwestEditor.
                    QwestBuilderScreen(
                        onBack = { returnHome(screen) },
                        onOpenInEditor = { qwest -> editQwest(editingQwest, screen, qwest) },
                        canSelfPublish = canCreate,
                        viewModel = qwestBuilderViewModel,
                    )
                }
                Screen.QwestEditor -> {
                    val qwest = editingQwest.value
                    if (qwest != null) {
                        val canCreate = profileState.value?.user?.canSelfPublishQwests == true
                        QwestEditorScreen(
                            initialQwest = qwest,
                            onBackClicked = { backToQwestBuilder(screen) },
                            onPreview = { updated -> previewQwest(editingQwest, screen, updated) },
                            onTestRun = { qwestToTest -> testQwest(selectedQwest, qwestOrigin, screen, qwestToTest) },
                            onEmailInvitation = BetaInvitationEmailer(activity),
                            onQwestChanged = { changed -> updateEditingQwest(editingQwest, changed) },
                            canSelfPublish = canCreate,
                            qwestBuilderViewModel = qwestBuilderViewModel,
                        )
                    }
                }
                Screen.QwestGuide -> QwestGuideScreen()
                // Reads the activity's billing manager and revision directly. Because the revision
                // is Compose state, each successful recovery recomposes this screen with the new
                // value.
                Screen.StoreCredit -> StoreCreditScreen(
                    billingManager = activity.billingManager,
                    recoveryRevision = activity.storeCreditRecoveryRevision,
                )
                else -> Unit
            }
        }
    }

    /**
     * Draws the bottom bar for the current screen and routes taps through navigateTo. navigateTo
     * reloads data for MyQwests, Profile and Rewards and refuses admin screens without the needed
     * rights. The callback is remembered with the view models and the access holder as keys.
     */
    @Composable
    private fun bottomNavigationContent(
        myQwestsViewModel: MyQwestsViewModel,
        qwestEngagementViewModel: QwestEngagementViewModel,
        profileViewModel: ProfileViewModel,
        rewardsViewModel: RewardsViewModel,
        adminAccessResponse: State<AdminAccessResponse?>,
        currentScreen: MutableState<Screen>,
    ) {
        WQBottomNavigation(
            currentScreen = readCurrentScreen(currentScreen),
            onNavigate = remember(
                myQwestsViewModel,
                qwestEngagementViewModel,
                profileViewModel,
                rewardsViewModel,
                adminAccessResponse,
            ) {
                { destination: Screen ->
                    navigateTo(
                        myQwestsViewModel = myQwestsViewModel,
                        qwestEngagementViewModel = qwestEngagementViewModel,
                        profileViewModel = profileViewModel,
                        rewardsViewModel = rewardsViewModel,
                        adminAccessResponse = adminAccessResponse,
                        currentScreen = currentScreen,
                        destination = destination,
                    )
                }
            },
        )
    }

    /**
     * Reloads My Qwests and engagement before switching, through navigateTo. CompletedQwest uses
     * it when no item is selected.
     */
    internal fun navigateToMyQwests(
        myQwestsViewModel: MyQwestsViewModel,
        qwestEngagementViewModel: QwestEngagementViewModel,
        profileViewModel: ProfileViewModel,
        rewardsViewModel: RewardsViewModel,
        adminAccess: State<AdminAccessResponse?>,
        currentScreen: MutableState<Screen>
    ) {
        navigateTo(myQwestsViewModel, qwestEngagementViewModel, profileViewModel, rewardsViewModel, adminAccess, currentScreen, Screen.MyQwests)
    }

    /**
     * Function-object form of the invitation emailer. mainContent builds a new instance on each
     * composition.
     */
    internal class BetaInvitationEmailer(private val activity: MainActivity) : (BetaInvitation) -> Unit {
        override fun invoke(invitation: BetaInvitation) {
            MainActivity.emailBetaInvitation(activity, invitation)
        }
    }

    /**
     * Each helper takes the state it writes as a parameter. Only sign-out, email, purchase,
     * startup and appearance helpers receive the activity itself.
     *
     * These helpers keep no state of their own. Every screen, qwest and message change goes
     * through the MutableState holders passed in.
     */
    private companion object {
        /**
         * These accessors only return or assign state.value and do nothing else.
         */
        private fun readUserAgreementAccepted(state: MutableState<Boolean>): Boolean {
            return state.value
        }

        fun writeUserAgreementAccepted(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        private fun readWaiverAccepted(state: MutableState<Boolean>): Boolean {
            return state.value
        }

        fun writeWaiverAccepted(state: MutableState<Boolean>, value: Boolean) {
            state.value = value
        }

        private fun readCurrentScreen(state: MutableState<Screen>): Screen {
            return state.value
        }

        private fun readSelectedQwest(state: MutableState<Qwest?>): Qwest? {
            return state.value
        }

        private fun readSelectedMyQwest(state: MutableState<MyQwestItem?>): MyQwestItem? {
            return state.value
        }

        private fun readBuilderSelectedQwest(state: MutableState<Qwest?>): Qwest? {
            return state.value
        }

        private fun readPreviousScreen(state: MutableState<Screen>): Screen {
            return state.value
        }

        private fun readReturnScreen(state: MutableState<Screen>): Screen {
            return state.value
        }

        fun readRegistrationFirstName(state: MutableState<String>): String {
            return state.value
        }

        private fun readRegistrationLastName(state: MutableState<String>): String {
            return state.value
        }

        /**
         * Asks five session view models to reload, one after another. JuneQwestViewModel and
         * QwestBuilderViewModel are not part of this refresh.
         */
        fun refreshUserData(
            myQwestsViewModel: MyQwestsViewModel,
            profileViewModel: ProfileViewModel,
            adminAccessViewModel: AdminAccessViewModel,
            rewardsViewModel: RewardsViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel,
        ) {
            myQwestsViewModel.loadMyQwests()
            profileViewModel.loadProfile()
            adminAccessViewModel.loadAccess()
            rewardsViewModel.loadRewards()
            qwestEngagementViewModel.refresh()
        }

        /**
         * Clears session data in all seven view models and nulls the three selections.
         * currentScreen is left for the caller to set.
         */
        private fun clearUserData(
            myQwestsViewModel: MyQwestsViewModel,
            profileViewModel: ProfileViewModel,
            adminAccessViewModel: AdminAccessViewModel,
            juneQwestViewModel: JuneQwestViewModel,
            rewardsViewModel: RewardsViewModel,
            qwestBuilderViewModel: QwestBuilderViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel,
            selectedQwest: MutableState<Qwest?>,
            selectedMyQwest: MutableState<MyQwestItem?>,
            builderSelectedQwest: MutableState<Qwest?>,
        ) {
            myQwestsViewModel.clearSession()
            profileViewModel.clearSession()
            adminAccessViewModel.clearSession()
            juneQwestViewModel.clearSession()
            rewardsViewModel.clearSession()
            qwestBuilderViewModel.clearSession()
            qwestEngagementViewModel.clearSession()

            setCurrentQwest(selectedQwest, null)
            setMyQwestItem(selectedMyQwest, null)
            setCurrentQwest(builderSelectedQwest, null)
        }

        /**
         * Purchase work is stopped immediately. Then, inside one coroutine on the activity's
         * lifecycle scope, the token is cleared, user data is cleared, and Login is shown, in that
         * order.
         */
        fun signOut(
            activity: MainActivity,
            myQwestsViewModel: MyQwestsViewModel,
            profileViewModel: ProfileViewModel,
            adminAccessViewModel: AdminAccessViewModel,
            juneQwestViewModel: JuneQwestViewModel,
            rewardsViewModel: RewardsViewModel,
            qwestBuilderViewModel: QwestBuilderViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel,
            selectedQwest: MutableState<Qwest?>,
            selectedMyQwest: MutableState<MyQwestItem?>,
            builderSelectedQwest: MutableState<Qwest?>,
            currentScreen: MutableState<Screen>,
        ) {
            // Cleared before the cancel, so the cancelled job's finally block does not schedule
            // another pass.
            activity.purchaseInspectionRequestedAgain = false
            activity.purchaseInspectionJob?.cancel()
            // This coroutine is also the path taken when RetrofitClient reports an unauthorized
            // response, through the handler that startup installs.
            activity.lifecycleScope.launch {
                AuthTokenStore.clearToken()

                clearUserData(
                    myQwestsViewModel = myQwestsViewModel,
                    profileViewModel = profileViewModel,
                    adminAccessViewModel = adminAccessViewModel,
                    juneQwestViewModel = juneQwestViewModel,
                    rewardsViewModel = rewardsViewModel,
                    qwestBuilderViewModel = qwestBuilderViewModel,
                    qwestEngagementViewModel = qwestEngagementViewModel,
                    selectedQwest = selectedQwest,
                    selectedMyQwest = selectedMyQwest,
                    builderSelectedQwest = builderSelectedQwest,
                )

                goToScreen(currentScreen, Screen.Login)
            }
        }

        /**
         * Reloads data for the destination before switching: MyQwests reloads qwests and
         * engagement, Profile the profile, and Rewards the rewards list. Admin destinations
         * trigger no reload, and the call returns without changing screen unless access allows it.
         */
        fun navigateTo(
            myQwestsViewModel: MyQwestsViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            adminAccessResponse: State<AdminAccessResponse?>,
            currentScreen: MutableState<Screen>,
            destination: Screen,
        ) {
            when (destination) {
                Screen.MyQwests -> {
                    myQwestsViewModel.loadMyQwests()
                    qwestEngagementViewModel.refresh()
                }
                Screen.Profile -> profileViewModel.loadProfile()
                Screen.Rewards -> rewardsViewModel.loadRewards()
                else -> Unit
            }

            // Admin screens stay closed unless the loaded access allows them.
            if (
                destination == Screen.AdminDashboard &&
                readAdminAccess(adminAccessResponse)?.hasAccess != true
            ) {
                return
            }

            // JuneQwestReview needs isSystemAdmin. For example, access with hasAccess true and
            // isSystemAdmin false reaches the dashboard but returns here with the screen
            // unchanged.
            if (
                destination == Screen.JuneQwestReview &&
                readAdminAccess(adminAccessResponse)?.isSystemAdmin != true
            ) {
                return
            }

            goToScreen(currentScreen, destination)
        }

        /**
         * Builds a mailto draft to the given address with a fixed subject and a body carrying the
         * link, and shows it in a chooser.
         */
        private fun sendVerificationEmail(
            activity: MainActivity,
            email: String,
            verificationLink: String,
        ) {
            val subject = "Verify your Harbor & Pine email"

            val body =
                "Welcome to Harbor & Pine.\n\n" +
                    "Use this link to verify your email address:\n\n" +
                    verificationLink +
                    "\n\nAfter verification, return to Harbor & Pine and sign in to review and accept the current User Agreement."

            // Uri.encode keeps '@' and '.' literal, so the address stays intact in the mailto URI.
            // Every other reserved character is percent-encoded.
            val encodedEmail = Uri.encode(email, "@.")
            val encodedSubject = Uri.encode(subject)
            val encodedBody = Uri.encode(body)

            // The subject and body are set twice, in the mailto query and as EXTRA_SUBJECT and
            // EXTRA_TEXT, and both places carry the same text.
            val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
                data = Uri.parse("mailto:$encodedEmail?subject=$encodedSubject&body=$encodedBody")
                putExtra(Intent.EXTRA_SUBJECT, subject)
                putExtra(Intent.EXTRA_TEXT, body)
            }

            // The chooser lists the apps that handle the mailto intent, and it is shown every time
            // instead of using a default.
            activity.startActivity(
                Intent.createChooser(emailIntent, "Send Verification Email"),
            )
        }

        /**
         * Tries to open the main screen of the device's email app. If that start throws, a chooser
         * for an empty mailto intent opens instead.
         */
        private fun openEmailApp(activity: MainActivity) {
            val genericEmailIntent = Intent(Intent.ACTION_MAIN).apply {
                addCategory(Intent.CATEGORY_APP_EMAIL)
                // NEW_TASK starts the email app in a task of its own.
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }

            try {
                activity.startActivity(genericEmailIntent)
            } catch (e: Exception) {
                val mailtoIntent = Intent(Intent.ACTION_SENDTO).apply {
                    data = Uri.parse("mailto:")
                }

                activity.startActivity(
                    Intent.createChooser(mailtoIntent, "Open Email"),
                )
            }
        }

        /**
         * Addressed to the invitation's creator. A null creatorEmail becomes an empty string,
         * which gives a draft with no recipient.
         */
        fun emailBetaInvitation(
            activity: MainActivity,
            invitation: BetaInvitation,
        ) {
            val subject =
                "Harbor & Pine Beta Test Invitation"

            // For example, an expiresInDays of 7 gives a body that ends with "The link expires in
            // 7 days."
            val body =
                "Forward this private invitation to your Beta testers:\n\n" +
                    invitation.inviteUrl +
                    "\n\nThe link expires in " +
                    invitation.expiresInDays +
                    " days."

            val recipientEmail =
                invitation.creatorEmail.orEmpty()

            val encodedRecipient =
                Uri.encode(
                    recipientEmail,
                    "@."
                )

            val encodedSubject =
                Uri.encode(subject)

            val encodedBody =
                Uri.encode(body)

            val emailIntent =
                Intent(
                    Intent.ACTION_SENDTO
                ).apply {
                    data =
                        Uri.parse(
                            "mailto:$encodedRecipient" +
                                "?subject=$encodedSubject" +
                                "&body=$encodedBody"
                        )

                    putExtra(
                        Intent.EXTRA_SUBJECT,
                        subject
                    )

                    putExtra(
                        Intent.EXTRA_TEXT,
                        body
                    )
                }

            activity.startActivity(
                Intent.createChooser(
                    emailIntent,
                    "Email Beta Invitation"
                ),
            )
        }


        fun openExplore(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            adminAccess: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            // This goes through navigateTo, which is given the view models and the current screen.
            // Plain destinations like QwestBuilder call goToScreen directly.
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, adminAccess, screenState, Screen.Explore)
        }

        /**
         * Goes through navigateTo, so My Qwests and engagement reload before the switch.
         */
        fun openMyQwests(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            adminAccess: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, adminAccess, screenState, Screen.MyQwests)
        }

        /**
         * Performs no reload and switches straight to BetaTestQwests.
         */
        fun openBetaTestQwests(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.BetaTestQwests)
        }

        /**
         * The rewards list reloads before the switch.
         */
        fun openRewards(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            adminAccess: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, adminAccess, screenState, Screen.Rewards)
        }

        /**
         * navigateTo has no reload for StoreCredit, so this only switches screen.
         */
        fun openStoreCredit(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            adminAccess: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, adminAccess, screenState, Screen.StoreCredit)
        }

        /**
         * navigateTo has no reload for QwestGuide either, so this is a plain switch.
         */
        fun openQwestGuide(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            adminAccess: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, adminAccess, screenState, Screen.QwestGuide)
        }

        /**
         * The profile reloads before Profile is shown.
         */
        fun openProfile(
            myQwestsModel: MyQwestsViewModel,
            engagementModel: QwestEngagementViewModel,
            profileModel: ProfileViewModel,
            rewardsModel: RewardsViewModel,
            adminAccess: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(myQwestsModel, engagementModel, profileModel, rewardsModel, adminAccess, screenState, Screen.Profile)
        }

        /**
         * Used from Home. It records MyQwests as the return screen for ActiveQwest and
         * CompletedQwest.
         */
        fun startMyQwest(
            selectedQwestState: MutableState<Qwest?>,
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            qwest: Qwest
        ) {
            setCurrentQwest(selectedQwestState, qwest)
            setScreenState(returnScreenState, Screen.MyQwests)
            goToScreen(screenState, Screen.ActiveQwest)
        }

        /**
         * Details opened here go back to Explore and show the "Back to Explore" label.
         */
        fun showExploreQwestDetails(
            selectedQwestState: MutableState<Qwest?>,
            sourceScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            qwest: Qwest
        ) {
            setCurrentQwest(selectedQwestState, qwest)
            setScreenState(sourceScreenState, Screen.Explore)
            goToScreen(screenState, Screen.QuestDetails)
        }

        /**
         * Performs the same writes as startMyQwest, and is used from the My Qwests list.
         */
        fun resumeQwestFromMyQwests(
            selectedQwestState: MutableState<Qwest?>,
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            qwest: Qwest
        ) {
            setCurrentQwest(selectedQwestState, qwest)
            // Leaving the active qwest returns to MyQwests.
            setScreenState(returnScreenState, Screen.MyQwests)
            goToScreen(screenState, Screen.ActiveQwest)
        }

        /**
         * A finished item shows on CompletedQwest, and leaving that screen returns to MyQwests.
         */
        fun openCompletedQwest(
            selectedItemState: MutableState<MyQwestItem?>,
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            item: MyQwestItem
        ) {
            setMyQwestItem(selectedItemState, item)
            setScreenState(returnScreenState, Screen.MyQwests)
            goToScreen(screenState, Screen.CompletedQwest)
        }

        /**
         * Saved qwests open QuestDetails with MyQwests as the origin, so the back label reads
         * "Back to My Adventures".
         */
        fun showMyQwestDetails(
            selectedQwestState: MutableState<Qwest?>,
            sourceScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            qwest: Qwest
        ) {
            setCurrentQwest(selectedQwestState, qwest)
            setScreenState(sourceScreenState, Screen.MyQwests)
            goToScreen(screenState, Screen.QuestDetails)
        }

        fun returnHome(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.Home)
        }

        /**
         * editQwest, previewQwest and updateEditingQwest all write the same editing holder. Only
         * the first two also switch screen.
         */
        fun editQwest(
            editingQwestState: MutableState<Qwest?>,
            screenState: MutableState<Screen>,
            qwest: Qwest
        ) {
            setEditedQwest(editingQwestState, qwest)
            goToScreen(screenState, Screen.QwestEditor)
        }

        fun backToQwestBuilder(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.QwestBuilder)
        }

        fun previewQwest(
            editingQwestState: MutableState<Qwest?>,
            screenState: MutableState<Screen>,
            previewQwest: Qwest
        ) {
            setEditedQwest(editingQwestState, previewQwest)
            goToScreen(screenState, Screen.QwestPreview)
        }

        fun updateEditingQwest(editingQwestState: MutableState<Qwest?>, updatedQwest: Qwest) {
            setEditedQwest(editingQwestState, updatedQwest)
        }

        // Runs a qwest from the editor; leaving the active qwest returns to the editor.
        fun testQwest(
            selectedQwestState: MutableState<Qwest?>,
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            testQwest: Qwest
        ) {
            setCurrentQwest(selectedQwestState, testQwest)
            setScreenState(returnScreenState, Screen.QwestEditor)
            goToScreen(screenState, Screen.ActiveQwest)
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
            selectedQwestState: MutableState<Qwest?>,
            selectedItemState: MutableState<MyQwestItem?>,
            editingQwestState: MutableState<Qwest?>,
            screenState: MutableState<Screen>
        ) {
            // Profile sign-out and the account-deleted callback pass the same arguments to the same signOut.
            signOut(
                activity, myQwestsModel, profileModel, adminModel, juneModel, rewardsModel, builderModel,
                engagementModel, selectedQwestState, selectedItemState, editingQwestState, screenState
            )
        }

        fun openSettings(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.Settings)
        }

        fun openAchievements(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.Achievements)
        }

        fun openTrophyCase(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.TrophyCase)
        }

        fun backToMyQwests(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.MyQwests)
        }

        fun openAccountDetails(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.AccountDetails)
        }

        fun signOutAfterAccountDeleted(
            activity: MainActivity,
            myQwestsModel: MyQwestsViewModel,
            profileModel: ProfileViewModel,
            adminModel: AdminAccessViewModel,
            juneModel: JuneQwestViewModel,
            rewardsModel: RewardsViewModel,
            builderModel: QwestBuilderViewModel,
            engagementModel: QwestEngagementViewModel,
            selectedQwestState: MutableState<Qwest?>,
            selectedItemState: MutableState<MyQwestItem?>,
            editingQwestState: MutableState<Qwest?>,
            screenState: MutableState<Screen>
        ) {
            signOut(
                activity, myQwestsModel, profileModel, adminModel, juneModel, rewardsModel, builderModel,
                engagementModel, selectedQwestState, selectedItemState, editingQwestState, screenState
            )
        }

        // Opens the completed qwest a reward was earned for, if it is still known.
        fun openRewardQwest(
            myQwestsModel: MyQwestsViewModel,
            selectedItemState: MutableState<MyQwestItem?>,
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            reward: RewardItem
        ) {
            // Looks the attempt up by the reward's attemptId. If MyQwestsViewModel has no such
            // completed item, the tap does nothing.
            val completedItem = myQwestsModel.getCompletedItemByAttemptId(reward.attemptId)
            if (completedItem != null) {
                setMyQwestItem(selectedItemState, completedItem)
                setScreenState(returnScreenState, Screen.MyQwests)
                goToScreen(screenState, Screen.CompletedQwest)
            }
        }

        /**
         * Rewards are not reloaded here, and the screen does not change.
         */
        fun reloadQwestsAndProfile(myQwestsModel: MyQwestsViewModel, profileModel: ProfileViewModel) {
            myQwestsModel.loadMyQwests()
            profileModel.loadProfile()
        }

        fun backToHome(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.Home)
        }

        /**
         * Beta test runs return to BetaTestQwests, both from the run itself and from its completed
         * screen.
         */
        fun startBetaTestQwest(
            selectedQwestState: MutableState<Qwest?>,
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            qwest: Qwest
        ) {
            setCurrentQwest(selectedQwestState, qwest)
            setScreenState(returnScreenState, Screen.BetaTestQwests)
            goToScreen(screenState, Screen.ActiveQwest)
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
            // The data reload and the purchase request start before any screen change.
            refreshUserData(myQwestsModel, profileModel, adminModel, rewardsModel, engagementModel)
            activity.inspectPurchasesReadOnly()
            val inviteCode = readString(inviteCodeState)
            if (inviteCode != null) {
                // The screen switches to BetaTestQwests before the redeem call, and both callbacks
                // set it again. The user therefore ends up there whether redeeming succeeds or
                // fails.
                goToScreen(screenState, Screen.BetaTestQwests)
                builderModel.redeemBetaInvitation(
                    inviteCode,
                    {
                        // Clearing the code means a later sign-in within the same composition
                        // reads null and does not redeem it again.
                        setStringState(inviteCodeState, null)
                        goToScreen(screenState, Screen.BetaTestQwests)
                    },
                    {
                        setStringState(inviteCodeState, null)
                        goToScreen(screenState, Screen.BetaTestQwests)
                    }
                )
            } else {
                goToScreen(screenState, Screen.Home)
            }
        }

        /**
         * The token is stored before the switch, because the Agreements branch reads it on its
         * first draw and goes to Login when it is blank.
         */
        fun openAgreements(
            tokenState: MutableState<String?>,
            screenState: MutableState<Screen>,
            token: String
        ) {
            setStringState(tokenState, token)
            goToScreen(screenState, Screen.Agreements)
        }

        fun openRegister(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.Register)
        }

        fun openLogin(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.Login)
        }

        fun sendVerificationFromRegister(activity: MainActivity, recipient: String, verificationUrl: String) {
            sendVerificationEmail(activity, recipient, verificationUrl)
        }

        fun openEmail(activity: MainActivity) {
            openEmailApp(activity)
        }

        fun openPendingAccount(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.PendingAccount)
        }

        fun openLoginFromRegister(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.Login)
        }

        fun sendVerificationFromPendingAccount(activity: MainActivity, recipient: String, verificationUrl: String) {
            sendVerificationEmail(activity, recipient, verificationUrl)
        }

        fun openRegisterFromPendingAccount(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.Register)
        }

        fun openLoginFromPendingAccount(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.Login)
        }

        /**
         * The token is cleared first. Then user data reloads, a purchase pass is requested, and
         * Home opens.
         */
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
            setStringState(tokenState, null)
            refreshUserData(myQwestsModel, profileModel, adminModel, rewardsModel, engagementModel)
            activity.inspectPurchasesReadOnly()
            goToScreen(screenState, Screen.Home)
        }

        /**
         * A plain assignment. resetStringState below performs exactly the same one.
         */
        fun setStringState(messageState: MutableState<String?>, value: String?) {
            messageState.value = value
        }

        fun resetStringState(messageState: MutableState<String?>, value: String?) {
            messageState.value = value
        }

        fun setScreenState(screenState: MutableState<Screen>, value: Screen) {
            screenState.value = value
        }

        /**
         * goToScreen, setScreenState and replaceScreen all assign the holder in the same way. In
         * this class goToScreen writes the displayed screen and setScreenState writes the
         * return-screen holders.
         */
        fun goToScreen(screenState: MutableState<Screen>, value: Screen) {
            screenState.value = value
        }

        fun setAppearanceState(appearanceState: MutableState<AppAppearanceMode>, value: AppAppearanceMode) {
            appearanceState.value = value
        }

        fun replaceScreen(screenState: MutableState<Screen>, value: Screen) {
            screenState.value = value
        }

        /**
         * setCurrentQwest and setEditedQwest assign in the same way. Either one can target
         * selectedQwest or qwestBeingEdited, as startTestQwest and showQwestPreview show.
         */
        fun setCurrentQwest(qwestState: MutableState<Qwest?>, value: Qwest?) {
            qwestState.value = value
        }

        fun setEditedQwest(qwestState: MutableState<Qwest?>, value: Qwest?) {
            qwestState.value = value
        }

        fun setMyQwestItem(myQwestItemState: MutableState<MyQwestItem?>, value: MyQwestItem?) {
            myQwestItemState.value = value
        }

        /**
         * All backToProfileFrom* functions call navigateTo with Screen.Profile and the same
         * arguments; only the screen they leave differs.
         */
        fun backToProfileFromAchievements(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            adminAccessState: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                qwestEngagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                adminAccessResponse = adminAccessState,
                currentScreen = screenState,
                destination = Screen.Profile
            )
        }

        fun backToProfileFromTrophyCase(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            adminAccessState: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                qwestEngagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                adminAccessResponse = adminAccessState,
                currentScreen = screenState,
                destination = Screen.Profile
            )
        }

        fun backToProfileFromAdminDashboard(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            adminAccessState: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                qwestEngagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                adminAccessResponse = adminAccessState,
                currentScreen = screenState,
                destination = Screen.Profile
            )
        }

        fun backToProfileFromSettings(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            adminAccessState: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                qwestEngagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                adminAccessResponse = adminAccessState,
                currentScreen = screenState,
                destination = Screen.Profile
            )
        }

        fun backToProfileFromAccountDetails(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            adminAccessState: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                qwestEngagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                adminAccessResponse = adminAccessState,
                currentScreen = screenState,
                destination = Screen.Profile
            )
        }

        /**
         * navigateTo blocks this unless isSystemAdmin is true.
         */
        fun openJuneQwestReview(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            adminAccessState: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                qwestEngagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                adminAccessResponse = adminAccessState,
                currentScreen = screenState,
                destination = Screen.JuneQwestReview
            )
        }

        /**
         * navigateTo blocks this unless hasAccess is true. The JuneQwestReview back button also
         * comes through here.
         */
        fun openAdminDashboard(
            myQwestsViewModel: MyQwestsViewModel,
            engagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            adminAccessState: State<AdminAccessResponse?>,
            screenState: MutableState<Screen>
        ) {
            navigateTo(
                myQwestsViewModel = myQwestsViewModel,
                qwestEngagementViewModel = engagementViewModel,
                profileViewModel = profileViewModel,
                rewardsViewModel = rewardsViewModel,
                adminAccessResponse = adminAccessState,
                currentScreen = screenState,
                destination = Screen.AdminDashboard
            )
        }

        fun leaveAgreementsToLogin(
            agreementTokenState: MutableState<String?>,
            screenState: MutableState<Screen>
        ) {
            // The agreement token is cleared before the Login screen shows.
            resetStringState(agreementTokenState, null)
            goToScreen(screenState, Screen.Login)
        }

        /**
         * Used by the QwestPreview back button.
         */
        fun openQwestEditor(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.QwestEditor)
        }

        /**
         * Used by the editor's back button in CaldaZoApp.
         */
        fun openQwestBuilder(screenState: MutableState<Screen>) {
            goToScreen(screenState, Screen.QwestBuilder)
        }

        /**
         * Leaves selectedQwest untouched, since QuestDetails already set it. Only the return
         * screen and the current screen change.
         */
        fun startActiveQwest(
            navigationTargetScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>
        ) {
            setScreenState(navigationTargetScreenState, Screen.MyQwests)
            goToScreen(screenState, Screen.ActiveQwest)
        }

        fun startTestQwest(
            qwestState: MutableState<Qwest?>,
            navigationTargetScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>,
            testQwest: Qwest
        ) {
            // The test qwest replaces the selected qwest first, then the target and the screen are
            // set, in the same order as startActiveQwest.
            setEditedQwest(qwestState, testQwest)
            setScreenState(navigationTargetScreenState, Screen.QwestEditor)
            goToScreen(screenState, Screen.ActiveQwest)
        }

        /**
         * CaldaZoApp calls this from the editor with qwestBeingEdited as the holder.
         */
        fun updateCurrentQwest(
            qwestState: MutableState<Qwest?>,
            updatedQwest: Qwest
        ) {
            setCurrentQwest(qwestState, updatedQwest)
        }

        /**
         * In CaldaZoApp this receives qwestBeingEdited, so the preview shows the qwest the editor
         * handed over.
         */
        fun showQwestPreview(
            qwestState: MutableState<Qwest?>,
            screenState: MutableState<Screen>,
            previewQwest: Qwest
        ) {
            setCurrentQwest(qwestState, previewQwest)
            goToScreen(screenState, Screen.QwestPreview)
        }

        /**
         * After a successful submit, the returned qwest replaces the held one, the builder list
         * reloads, and the editor reopens.
         */
        fun onQwestSubmitted(
            qwestBuilderViewModel: QwestBuilderViewModel,
            qwestState: MutableState<Qwest?>,
            screenState: MutableState<Screen>,
            submittedQwest: Qwest
        ) {
            setCurrentQwest(qwestState, submittedQwest)
            qwestBuilderViewModel.loadQwests()
            goToScreen(screenState, Screen.QwestEditor)
        }

        /**
         * Only the id is sent, and onSuccess receives the qwest that comes back. No failure
         * callback is passed, so on failure the screen does not change.
         */
        fun submitQwestFromBuilder(
            qwestBuilderViewModel: QwestBuilderViewModel,
            qwestState: MutableState<Qwest?>,
            screenState: MutableState<Screen>,
            qwestToSubmit: Qwest
        ) {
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

        /**
         * Forwards to signOut with named arguments; the Account Details screen uses it.
         */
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
            selectedMyQwestState: MutableState<MyQwestItem?>,
            editingQwestState: MutableState<Qwest?>,
            screenState: MutableState<Screen>
        ) {
            signOut(
                activity = activity,
                myQwestsViewModel = myQwestsViewModel,
                profileViewModel = profileViewModel,
                adminAccessViewModel = adminAccessViewModel,
                juneQwestViewModel = juneQwestViewModel,
                rewardsViewModel = rewardsViewModel,
                qwestBuilderViewModel = qwestBuilderViewModel,
                qwestEngagementViewModel = qwestEngagementViewModel,
                selectedQwest = selectedQwestState,
                selectedMyQwest = selectedMyQwestState,
                builderSelectedQwest = editingQwestState,
                currentScreen = screenState
            )
        }

        /**
         * Sets the state first, then saves in a coroutine on the activity's lifecycle scope
         * without waiting for the save.
         */
        fun applyAppearanceMode(
            activity: MainActivity,
            appearanceModeState: MutableState<AppAppearanceMode>,
            mode: AppAppearanceMode
        ) {
            setAppearanceState(appearanceModeState, mode)
            activity.lifecycleScope.launch {
                saveAppearanceMode(activity, mode)
            }
        }

        /**
         * Reloads user data, then builds a MyQwestItem locally from the finished attempt. That
         * lets CompletedQwest show the attempt without waiting for My Qwests to reload.
         */
        fun showCompletedQwest(
            completedAttempt: QwestAttempt,
            qwest: Qwest,
            myQwestsViewModel: MyQwestsViewModel,
            profileViewModel: ProfileViewModel,
            adminAccessViewModel: AdminAccessViewModel,
            rewardsViewModel: RewardsViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel,
            selectedMyQwestItemState: MutableState<MyQwestItem?>,
            currentScreenState: MutableState<Screen>
        ) {
            reloadUserData(
                myQwestsViewModel = myQwestsViewModel,
                profileViewModel = profileViewModel,
                adminAccessViewModel = adminAccessViewModel,
                rewardsViewModel = rewardsViewModel,
                qwestEngagementViewModel = qwestEngagementViewModel
            )
            // totalStops falls back to completedStops when the attempt has no total. For example,
            // completedStops 5 with totalStops null gives 5 of 5. currentStop is null.
            setMyQwestItem(
                selectedMyQwestItemState,
                MyQwestItem(
                    attempt = completedAttempt,
                    qwest = qwest,
                    totalStops = completedAttempt.totalStops ?: completedAttempt.completedStops,
                    currentStop = null
                )
            )
            goToScreen(currentScreenState, Screen.CompletedQwest)
        }

        /**
         * reloadUserData and reloadUserDataAfterRewardClaim both forward the same view models to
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

        fun reloadUserDataAfterRewardClaim(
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

        fun goToReturnScreen(
            returnScreenState: MutableState<Screen>,
            screenState: MutableState<Screen>
        ) {
            // Navigates to the stored return screen; returnScreenState itself is not changed.
            goToScreen(screenState, readReturnScreen(returnScreenState))
        }

        /**
         * User data reloads before the switch in every branch.
         */
        fun leaveCompletedQwest(
            qwestBuilderViewModel: QwestBuilderViewModel,
            myQwestsViewModel: MyQwestsViewModel,
            profileViewModel: ProfileViewModel,
            adminAccessViewModel: AdminAccessViewModel,
            rewardsViewModel: RewardsViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel,
            returnScreenState: MutableState<Screen>,
            editingQwestState: MutableState<Qwest?>,
            screenState: MutableState<Screen>
        ) {
            reloadUserData(
                myQwestsViewModel = myQwestsViewModel,
                profileViewModel = profileViewModel,
                adminAccessViewModel = adminAccessViewModel,
                rewardsViewModel = rewardsViewModel,
                qwestEngagementViewModel = qwestEngagementViewModel
            )
            // This switches on the return screen and sets the current screen to it. QwestEditor
            // and BetaTestQwests are kept, and every other screen maps to MyQwests.
            when (readReturnScreen(returnScreenState)) {
                Screen.QwestEditor -> {
                    // With no edited qwest, nothing is loaded, but the screen is still set to
                    // QwestEditor.
                    readBuilderSelectedQwest(editingQwestState)?.let { qwest -> qwestBuilderViewModel.loadQwest(qwest.id) }
                    goToScreen(screenState, Screen.QwestEditor)
                }

                Screen.BetaTestQwests -> {
                    // The beta test list reloads before the user returns to it.
                    qwestBuilderViewModel.loadBetaTestQwests()
                    goToScreen(screenState, Screen.BetaTestQwests)
                }

                else -> {
                    goToScreen(screenState, Screen.MyQwests)
                }
            }
        }

        /**
         * Plain getters; each one returns state.value.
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

        fun readString(state: State<String?>): String? {
            return state.value
        }

        /**
         * Restores the stores, installs the unauthorized handler, chooses the starting screen from
         * the token check, requests a purchase pass, and finally hides the splash after a delay.
         */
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
            // The stores are initialized here, before AuthTokenStore.hasToken is read below,
            // because the token check depends on AuthTokenStore being initialized.
            ServerSettingsStore.applySavedEnvironment(activity.applicationContext)
            QwestDraftStore.initialize(activity.applicationContext)
            AuthTokenStore.initialize(activity.applicationContext)
            // Any unauthorized response reported by RetrofitClient runs a full signOut with these
            // same holders and view models, which returns the user to Login.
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
                    builderSelectedQwest = selectedBuilderQwest,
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
                // The same redeem flow as onSignedIn, used when the invite link opens the app
                // while the user is already signed in.
                val token = pendingBetaInviteToken.value
                if (token != null) {
                    currentScreen.value = Screen.BetaTestQwests
                    qwestBuilderViewModel.redeemBetaInvitation(
                        invitationText = token,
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
                // With no token, the invite code stays in its holder, and onSignedIn redeems it
                // after sign-in.
                currentScreen.value = Screen.Login
            }
            // Set before the delay, so the starting screen is already chosen while the splash is
            // still showing.
            authChecked.value = true
            // hasToken is checked again, so no purchase pass starts for a signed-out user.
            if (AuthTokenStore.hasToken()) {
                activity.inspectPurchasesReadOnly()
            }
            // Keep the splash screen up for a moment before hiding it
            delay(2000)
            showSplash.value = false
        }

        /**
         * Reads the stored mode with the application context and writes it into the holder.
         */
        internal suspend fun loadAppearanceMode(
            activity: MainActivity,
            appearanceMode: MutableState<AppAppearanceMode>
        ) {
            val mode = AppearanceSettingsStore.load(activity.applicationContext)
            appearanceMode.value = mode
        }

        /**
         * Saves the mode with the application context.
         */
        internal suspend fun saveAppearanceMode(
            activity: MainActivity,
            mode: AppAppearanceMode
        ) {
            AppearanceSettingsStore.save(activity.applicationContext, mode)
        }

        /**
         * Marked suspend, but it does no suspending work and only assigns Login.
         */
        internal suspend fun navigateToLogin(currentScreen: MutableState<Screen>) {
            currentScreen.value = Screen.Login
        }

        /**
         * Delegates to navigateTo with Profile, which reloads the profile before the switch.
         */
        internal suspend fun navigateToProfile(
            myQwestsViewModel: MyQwestsViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            adminAccess: State<AdminAccessResponse?>,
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

        /**
         * Identical to navigateToProfile, and used when leaving JuneQwestReview without rights.
         */
        internal suspend fun navigateToProfileFromJuneReview(
            myQwestsViewModel: MyQwestsViewModel,
            qwestEngagementViewModel: QwestEngagementViewModel,
            profileViewModel: ProfileViewModel,
            rewardsViewModel: RewardsViewModel,
            adminAccess: State<AdminAccessResponse?>,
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

        /**
         * Lambda form of emailBetaInvitation that CaldaZoApp remembers for the editor.
         */
        internal fun betaInvitationHandler(activity: MainActivity): (BetaInvitation) -> Unit = { invitation ->
            emailBetaInvitation(activity, invitation)
        }
    }
}
