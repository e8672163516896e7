/*
 * Lets someone with an unfinished account look it up by nickname or current verification email
 * plus password, then resend the verification email or switch to a new verification address. All
 * state lives in remembered Compose variables. The "Check Account" lookup fills the message,
 * masked email, status and two capability flags, and those flags decide whether the resend and
 * update-email controls appear. All three repository calls run in the composition's coroutine
 * scope and share one isLoading flag, which disables every button while a request is running.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.caldazo.app.repository.AuthRepository
import kotlinx.coroutines.launch

@Composable
fun PendingAccountScreen(
    onSendVerificationEmail: (email: String, password: String) -> Unit,
    onBackToCreateAccount: () -> Unit,
    onBackToLogin: () -> Unit
) {
    // The identifier is trimmed before every repository call, while the password is always sent
    // exactly as typed.
    var identifier by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    // clearResult does not touch newEmail, so a typed replacement address survives credential
    // edits; only a successful update empties it.
    var newEmail by remember { mutableStateOf("") }
    var statusMessage by remember { mutableStateOf<String?>(null) }
    var maskedEmail by remember { mutableStateOf<String?>(null) }
    var accountStatus by remember { mutableStateOf<String?>(null) }
    // Only the status lookup sets these two flags; resend and update results leave them alone, so
    // their controls stay visible after being used.
    var canResend by remember { mutableStateOf(false) }
    var canUpdateEmail by remember { mutableStateOf(false) }
    // One flag is shared by the lookup, resend and update requests, so only one of them can be
    // started from the UI at a time.
    var isLoading by remember { mutableStateOf(false) }
    var errorMessage by remember { mutableStateOf<String?>(null) }
    val scope = rememberCoroutineScope()
    // remember keeps a single repository instance across recompositions; a new one is built only
    // if the screen leaves and re-enters composition.
    val repository = remember { AuthRepository() }

    // Resets any previous lookup result once the credentials change
    fun clearResult() {
        statusMessage = null
        maskedEmail = null
        accountStatus = null
        canResend = false
        canUpdateEmail = false
        errorMessage = null
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp),
        horizontalAlignment = Alignment.Start
    ) {
        Text(
            text = "Continue Account Setup",
            style = MaterialTheme.typography.headlineMedium
        )

        Text(
            text = "Use this if you already created a Fernhollow account but have not completed email verification or agreement acceptance.",
            style = MaterialTheme.typography.bodyMedium
        )

        // Each keystroke calls clearResult, which hides the resend and update controls until the
        // account is checked again with the current values.
        OutlinedTextField(
            value = identifier,
            onValueChange = {
                identifier = it
                clearResult()
            },
            modifier = Modifier.fillMaxWidth(),
            label = { Text("Nickname or current verification email") },
            singleLine = true
        )

        OutlinedTextField(
            value = password,
            onValueChange = {
                password = it
                clearResult()
            },
            modifier = Modifier.fillMaxWidth(),
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            label = { Text("Password") },
            singleLine = true
        )

        // The old error is cleared and isLoading set before launching, so the button is disabled
        // on the next recomposition while the request runs.
        Button(
            onClick = {
                errorMessage = null
                isLoading = true
                scope.launch {
                    // The call returns a Result. On failure only errorMessage changes, so result
                    // fields from an earlier successful lookup with the same credentials stay on
                    // screen. The fallback text covers a throwable without a message.
                    repository.getPendingAccountStatus(
                        identifier = identifier.trim(),
                        password = password
                    ).fold(
                        onSuccess = {
                            statusMessage = it.message
                            maskedEmail = it.maskedEmail
                            accountStatus = it.accountStatus
                            canResend = it.canResend
                            canUpdateEmail = it.canUpdateEmail
                        },
                        onFailure = {
                            errorMessage = it.message ?: "Unable to find that pending account."
                        }
                    )
                    // Reset after fold handles both branches, re-enabling every button once the
                    // outcome is stored.
                    isLoading = false
                }
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = identifier.isNotBlank() && password.isNotBlank() && !isLoading
        ) {
            // The 24 dp spinner replaces the label inside the 56 dp button, so the button keeps
            // its size while loading.
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                Text("Check Account")
            }
        }

        // The whole result block depends on statusMessage, so a masked email or status without a
        // message is never shown.
        statusMessage?.let { message ->
            HorizontalDivider()
            Text(
                text = message,
                style = MaterialTheme.typography.bodyLarge
            )
            maskedEmail?.let {
                Text(
                    text = "Verification email: $it",
                    style = MaterialTheme.typography.bodyMedium
                )
            }
            accountStatus?.let {
                Text(
                    text = "Status: $it",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // Appears only when the last lookup reported resending as allowed.
        if (canResend) {
            Button(
                onClick = {
                    errorMessage = null
                    isLoading = true
                    scope.launch {
                        // Success replaces the message and masked email but keeps the status and
                        // flags from the lookup.
                        repository.resendPendingAccountVerification(
                            identifier = identifier.trim(),
                            password = password
                        ).fold(
                            onSuccess = {
                                statusMessage = it.message
                                maskedEmail = it.maskedEmail
                            },
                            onFailure = {
                                errorMessage = it.message ?: "Unable to resend verification email."
                            }
                        )
                        isLoading = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = !isLoading
            ) {
                Text("Resend Verification Email")
            }
        }

        // The new-address field and its button appear only when the lookup allowed an email
        // change.
        if (canUpdateEmail) {
            OutlinedTextField(
                value = newEmail,
                onValueChange = { newEmail = it },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                label = { Text("New verification email") },
                singleLine = true
            )

            OutlinedButton(
                onClick = {
                    errorMessage = null
                    isLoading = true
                    scope.launch {
                        // The new address has surrounding spaces removed and is lowercased before
                        // sending. A successful update empties newEmail, which disables this
                        // button until another address is typed.
                        repository.updatePendingAccountEmail(
                            identifier = identifier.trim(),
                            password = password,
                            newEmail = newEmail.trim().lowercase()
                        ).fold(
                            onSuccess = {
                                statusMessage = it.message
                                maskedEmail = it.maskedEmail
                                newEmail = ""
                            },
                            onFailure = {
                                errorMessage = it.message ?: "Unable to update the email address."
                            }
                        )
                        // Runs after either branch, as in the other two requests.
                        isLoading = false
                    }
                },
                modifier = Modifier
                    .fillMaxWidth()
                    .height(56.dp),
                enabled = newEmail.isNotBlank() && !isLoading
            ) {
                Text("Update Email and Send New Link")
            }
        }

        // Shown below all action buttons. Every request clears it before starting, so it always
        // belongs to the most recent failed call.
        errorMessage?.let {
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error
            )
        }

        Spacer(modifier = Modifier.height(8.dp))

        // Both navigation buttons call the caller's callbacks directly and are disabled while any
        // request is running.
        OutlinedButton(
            onClick = onBackToLogin,
            modifier = Modifier
                .fillMaxWidth()
                .height(52.dp),
            enabled = !isLoading
        ) {
            Text("Back to Login")
        }

        // Leaves this screen through the create-account callback rather than continuing the
        // pending one.
        TextButton(
            onClick = onBackToCreateAccount,
            modifier = Modifier.fillMaxWidth(),
            enabled = !isLoading
        ) {
            Text("Start a New Account")
        }
    }
}
