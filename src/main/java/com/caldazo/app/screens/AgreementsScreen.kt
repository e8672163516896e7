/*
 * Shows the agreement tied to a token and records the user's acceptance. When the token changes,
 * the screen loads the current agreement through AuthRepository and shows its text in a scrolling
 * pane, followed by four checkboxes and an accept button. Compose state holds the loaded
 * agreement, the loading and submitting flags, a shared error message and each checkbox value.
 * Both the load effect and the button's coroutine write that error message. Acceptance sends the
 * token and all four flags, and onAccepted runs only when the call succeeds. A failure leaves the
 * user on this screen with the message shown.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

import com.caldazo.app.models.CurrentAgreementResponse
import com.caldazo.app.repository.AuthRepository

import kotlinx.coroutines.launch

/**
 * The caller supplies the token used for both loading and accepting, and decides what happens
 * after acceptance or when the user goes back to login.
 */
@Composable
fun AgreementsScreen(
    agreementToken: String,
    onAccepted: () -> Unit,
    onBackToLogin: () -> Unit
) {
    // Remembered so one repository instance survives recomposition instead of being rebuilt
    // each time.
    val authRepository = remember { AuthRepository() }
    // Coroutines launched from this scope are cancelled when the screen leaves composition.
    val scope = rememberCoroutineScope()
    var agreement by remember { mutableStateOf<CurrentAgreementResponse?>(null) }
    var isLoading by remember { mutableStateOf(true) }
    var isSubmitting by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    var termsAccepted by remember { mutableStateOf(false) }
    var privacyAccepted by remember { mutableStateOf(false) }
    var riskAccepted by remember { mutableStateOf(false) }
    var updatesAcknowledged by remember { mutableStateOf(false) }

    // Keyed on the token, so a new token cancels any running load and starts a fresh one. Clearing
    // errorMessage first keeps an error from an earlier attempt from showing during the reload.
    LaunchedEffect(agreementToken) {
        isLoading = true
        errorMessage = null
        authRepository.getCurrentAgreement(agreementToken)
            .onSuccess { agreement = it }
            .onFailure { errorMessage = it.message ?: "Unable to load the User Agreement." }
        // Runs after either branch, so the spinner stops on both success and failure.
        isLoading = false
    }

    // All four boxes must be ticked. For example, three ticked and one unticked gives false, which
    // keeps the accept button disabled.
    val allAccepted = termsAccepted && privacyAccepted && riskAccepted && updatesAcknowledged

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        Text(
            text = "Harbor & Pine Agreements",
            style = MaterialTheme.typography.headlineMedium
        )

        // While loading, the spinner box takes the height left under the heading through weight.
        if (isLoading) {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .weight(1f),
                contentAlignment = Alignment.Center
            ) {
                CircularProgressIndicator()
            }
        } else {
            // The error is placed above the agreement. If the load fails, agreement stays null, so
            // only the heading and this message are drawn.
            errorMessage?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error
                )
            }

            agreement?.let { loaded ->
                Text(
                    text = "${loaded.title} • Version ${loaded.version}",
                    style = MaterialTheme.typography.titleMedium
                )
                // The weight gives this pane all spare height, and its text scrolls inside it, so
                // the checkboxes and buttons below stay on screen however long the agreement is.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .weight(1f),
                    tonalElevation = 1.dp
                ) {
                    Text(
                        text = loaded.fullText,
                        modifier = Modifier
                            .fillMaxSize()
                            .verticalScroll(rememberScrollState())
                            .padding(16.dp),
                        style = MaterialTheme.typography.bodyMedium
                    )
                }

                AgreementCheckbox(
                    checked = termsAccepted,
                    onCheckedChange = { termsAccepted = it },
                    text = "I have read and agree to the Harbor & Pine Terms of Use."
                )
                AgreementCheckbox(
                    checked = privacyAccepted,
                    onCheckedChange = { privacyAccepted = it },
                    text = "I have read and acknowledge the Harbor & Pine Privacy and Location Notice."
                )
                AgreementCheckbox(
                    checked = riskAccepted,
                    onCheckedChange = { riskAccepted = it },
                    text = "I have read, understand, and agree to the Assumption of Risk and Release provisions."
                )
                AgreementCheckbox(
                    checked = updatesAcknowledged,
                    onCheckedChange = { updatesAcknowledged = it },
                    text = "I understand that material updates may require me to review and accept a newer agreement version before continuing to use Harbor & Pine."
                )

                // The four flags are read when the coroutine runs, not when the button was
                // composed.
                Button(
                    onClick = {
                        scope.launch {
                            // Setting this disables both buttons while the request is pending, so
                            // a second tap cannot start another acceptance.
                            isSubmitting = true
                            errorMessage = null
                            authRepository.acceptAgreement(
                                agreementToken = agreementToken,
                                termsAccepted = termsAccepted,
                                privacyAccepted = privacyAccepted,
                                riskAccepted = riskAccepted,
                                updatesAcknowledged = updatesAcknowledged
                            ).onSuccess {
                                // Moving to the next step is left entirely to the caller.
                                onAccepted()
                            }.onFailure {
                                errorMessage = it.message ?: "Unable to accept the agreement."
                            }
                            // Reset after either outcome, so after a failure the button becomes
                            // enabled again with the checkbox choices kept.
                            isSubmitting = false
                        }
                    },
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(56.dp),
                    enabled = allAccepted && !isSubmitting
                ) {
                    // A small spinner replaces the label while the request is pending.
                    if (isSubmitting) {
                        CircularProgressIndicator(modifier = Modifier.size(24.dp))
                    } else {
                        Text("Accept & Continue")
                    }
                }

                // Disabled during submission, so the user cannot leave halfway through an
                // acceptance call.
                TextButton(
                    onClick = onBackToLogin,
                    modifier = Modifier.fillMaxWidth(),
                    enabled = !isSubmitting
                ) {
                    Text("Back to Login")
                }
            }
        }
    }
}

/**
 * Draws one checkbox with its label; the parent owns the checked state and updates it through
 * onCheckedChange.
 */
@Composable
private fun AgreementCheckbox(
    checked: Boolean,
    onCheckedChange: (Boolean) -> Unit,
    text: String
) {
    Row(
        modifier = Modifier.fillMaxWidth(),
        verticalAlignment = Alignment.Top
    ) {
        Checkbox(
            checked = checked,
            onCheckedChange = onCheckedChange
        )
        // The row aligns children to the top, so the 12dp top padding moves the label down beside
        // the checkbox. The weight lets long labels wrap within the remaining width instead of
        // pushing the checkbox aside.
        Text(
            text = text,
            modifier = Modifier
                .padding(top = 12.dp)
                .weight(1f),
            style = MaterialTheme.typography.bodySmall
        )
    }
}
