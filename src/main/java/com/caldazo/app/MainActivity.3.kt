package com.caldazo.app

import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.runtime.remember
import androidx.lifecycle.lifecycleScope
import com.caldazo.app.models.AdminAccessResponse
import com.caldazo.app.models.BetaInvitation
import com.caldazo.app.models.MyQwestItem
import com.caldazo.app.models.Qwest
import com.caldazo.app.navigation.Screen
import com.caldazo.app.navigation.WQBottomNavigation
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.viewmodel.AdminAccessViewModel
import com.caldazo.app.viewmodel.JuneQwestViewModel
import com.caldazo.app.viewmodel.MyQwestsViewModel
import com.caldazo.app.viewmodel.ProfileViewModel
import com.caldazo.app.viewmodel.QwestBuilderViewModel
import com.caldazo.app.viewmodel.QwestEngagementViewModel
import com.caldazo.app.viewmodel.RewardsViewModel
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Hosts the app's navigation, sign-out and email hand-offs. Screen and selection state arrive as
 * Compose MutableState holders, so the helpers below read and write them in place.
 */
class MainActivity : ComponentActivity() {
    private var purchaseInspectionJob: Job? = null
    private var purchaseInspectionRequestedAgain: Boolean = false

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

    fun refreshUserData(
        myQwestsViewModel: MyQwestsViewModel,
        profileViewModel: ProfileViewModel,
        adminAccessViewModel: AdminAccessViewModel,
        rewardsViewModel: RewardsViewModel,
        qwestEngagementViewModel: QwestEngagementViewModel,
    ) {
        // Reloads every user-scoped view model except the June qwest and builder ones, which
        // clearUserData still resets on sign-out.
        myQwestsViewModel.loadMyQwests()
        profileViewModel.loadProfile()
        adminAccessViewModel.loadAccess()
        rewardsViewModel.loadRewards()
        qwestEngagementViewModel.refresh()
    }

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

        // Selections are nulled after the view models are cleared, so no detail screen keeps
        // pointing at the previous user's qwest.
        writeSelectedQwest(selectedQwest, null)
        writeSelectedMyQwest(selectedMyQwest, null)
        writeSelectedBuilderQwest(builderSelectedQwest, null)
    }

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
        // Reset the rerun flag before cancelling, so no pending request for another purchase
        // inspection outlives the session being closed.
        activity.purchaseInspectionRequestedAgain = false
        activity.purchaseInspectionJob?.cancel()
        activity.lifecycleScope.launch {
            // The token is cleared first, then per-user state, and the Login screen is shown last,
            // so Login appears only once the previous session's data is gone.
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

            writeScreen(currentScreen, Screen.Login)
        }
    }

    fun navigateTo(
        myQwestsViewModel: MyQwestsViewModel,
        qwestEngagementViewModel: QwestEngagementViewModel,
        profileViewModel: ProfileViewModel,
        rewardsViewModel: RewardsViewModel,
        adminAccessResponse: State<AdminAccessResponse?>,
        currentScreen: MutableState<Screen>,
        destination: Screen,
    ) {
        // Only these three destinations trigger a reload; any other screen shows whatever its view
        // model already holds.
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

        // The review screen needs system-admin rights; hasAccess alone is not enough. A null
        // response, meaning access has not loaded yet, fails both checks and leaves the current
        // screen unchanged.
        if (
            destination == Screen.JuneQwestReview &&
            readAdminAccess(adminAccessResponse)?.isSystemAdmin != true
        ) {
            return
        }

        writeScreen(currentScreen, destination)
    }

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

        // Allowing '@' and '.' keeps the address readable in the mailto URI while everything else
        // is percent-encoded.
        val encodedEmail = Uri.encode(email, "@.")
        val encodedSubject = Uri.encode(subject)
        val encodedBody = Uri.encode(body)

        val emailIntent = Intent(Intent.ACTION_SENDTO).apply {
            data = Uri.parse("mailto:$encodedEmail?subject=$encodedSubject&body=$encodedBody")
            // Subject and body are sent both in the mailto query and as extras, since mail apps
            // differ in which one they read.
            putExtra(Intent.EXTRA_SUBJECT, subject)
            putExtra(Intent.EXTRA_TEXT, body)
        }

        activity.startActivity(
            Intent.createChooser(emailIntent, "Send Verification Email"),
        )
    }

    private fun openEmailApp(activity: MainActivity) {
        val genericEmailIntent = Intent(Intent.ACTION_MAIN).apply {
            addCategory(Intent.CATEGORY_APP_EMAIL)
            addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }

        try {
            // If no app handles the email category, this throws and the mailto chooser below is
            // tried instead. That fallback call has no guard of its own.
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

    fun emailBetaInvitation(
        activity: MainActivity,
        invitation: BetaInvitation,
    ) {
        val subject =
            "Harbor & Pine Beta Test Invitation"

        // For example, expiresInDays = 7 produces a body ending in "The link expires in 7 days."
        val body =
            "Forward this private invitation to your Beta testers:\n\n" +
                invitation.inviteUrl +
                "\n\nThe link expires in " +
                invitation.expiresInDays +
                " days."

        // A null creator email becomes an empty recipient, giving "mailto:?subject=…" so the user
        // picks the address in the mail app.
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

    @Composable
    private fun bottomNavigationContent(
        myQwestsViewModel: MyQwestsViewModel,
        qwestEngagementViewModel: QwestEngagementViewModel,
        profileViewModel: ProfileViewModel,
        rewardsViewModel: RewardsViewModel,
        adminAccessResponse: State<AdminAccessResponse?>,
        currentScreen: MutableState<Screen>,
    ) {
        // The navigation lambda is rebuilt only when one of these keys changes. It holds the State
        // objects rather than their values, so every tap checks the latest admin access and writes
        // the current screen holder.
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
}
