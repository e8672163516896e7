/*
 * Renders the sign-in screen: a server picker, username and password fields, a login button backed
 * by LoginViewModel, and a two-step password reset dialog that calls AuthRepository directly.
 * Login results come back through the view model's state flows, and two LaunchedEffect blocks turn
 * them into navigation callbacks. The last username that logged in successfully is kept in
 * SharedPreferences and prefills the form on the next visit. All form and dialog state is local to
 * the composable, and the dialog's two modes share one set of fields: the mode-1 identifier is
 * reused when the code is confirmed or sent again.
 */
package com.caldazo.app.screens

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caldazo.app.network.ServerEnvironment
import com.caldazo.app.network.ServerSettingsStore
import com.caldazo.app.repository.AuthRepository
import com.caldazo.app.viewmodel.LoginViewModel
import kotlinx.coroutines.launch

@Composable
fun LoginScreen(
    onLoginSuccess: () -> Unit,
    onAgreementRequired: (String) -> Unit,
    onCreateAccount: () -> Unit,
    viewModel: LoginViewModel = viewModel()
) {
    val context = LocalContext.current
    // remember(context) reads the preferences object again only if the Context changes, not on
    // every recomposition.
    val loginPrefs = remember(context) { context.getSharedPreferences("login_preferences", Context.MODE_PRIVATE) }
    // Seeds the field once, on first composition, from the last successful login; the elvis falls
    // back to an empty field when the key is absent.
    var username by remember { mutableStateOf(loginPrefs.getString("last_successful_username", "") ?: "") }
    // Plain remember keeps these values across recomposition only, so the password and the dialog
    // state reset after a configuration change or when the screen leaves composition.
    var password by remember { mutableStateOf("") }
    // Only the reset dialog uses this repository instance; login goes through the view model.
    val repository = remember { AuthRepository() }
    var showResetDialog by remember { mutableStateOf(false) }
    var resetDialogMode by remember { mutableStateOf(1) } // 1 = request code, 2 = enter code
    var resetUsername by remember { mutableStateOf("") }
    var resetCode by remember { mutableStateOf("") }
    var newPassword by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    var codeMessage by remember { mutableStateOf<String?>(null) }
    var resetStatus by remember { mutableStateOf<String?>(null) }
    var resetInProgress by remember { mutableStateOf(false) }
    // Coroutines launched from this scope are cancelled when the screen leaves composition,
    // including any reset request still running.
    val scope = rememberCoroutineScope()
    // Read from ServerSettingsStore once per composition; after that, the radio handler keeps this
    // state and the store in step.
    var selectedServerEnvironment by remember { mutableStateOf(ServerSettingsStore.getEnvironment(context)) }

    // These four values mirror the view model's flows, and the layout and effects below react to
    // them.
    val user by viewModel.user.collectAsState()
    val agreementToken by viewModel.agreementToken.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val error by viewModel.errorMessage.collectAsState()

    // Restarts whenever user changes and acts only on a non-null value. The trimmed username is
    // saved only if non-empty, so "  alice " is stored as "alice" and a blank field leaves the
    // previous value in place.
    LaunchedEffect(user) {
        if (user != null) {
            username.trim().takeIf { it.isNotEmpty() }?.let {
                loginPrefs.edit().putString("last_successful_username", it).apply()
            }
            // The view model is told the success was handled before navigation, while this screen
            // is still composed.
            viewModel.consumeLoginSuccess()
            onLoginSuccess()
        }
    }

    LaunchedEffect(agreementToken) {
        // Null or blank tokens are ignored; otherwise the view model is told first and the token
        // is passed on to the caller.
        agreementToken?.takeIf { it.isNotBlank() }?.let { token ->
            viewModel.consumeAgreementRequired()
            onAgreementRequired(token)
        }
    }

    // imePadding comes before verticalScroll, so the keyboard shrinks the scrolling area instead
    // of covering it. The inner padding belongs to the scrolled content. spacedBy adds 12dp
    // between children on top of the explicit Spacers.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .imePadding()
            .verticalScroll(rememberScrollState())
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        Text(
            "Cedar & Moss Login",
            style = MaterialTheme.typography.headlineMedium
        )

        Spacer(modifier = Modifier.height(16.dp))

        Text(
            text = "Server",
            style = MaterialTheme.typography.titleMedium
        )
        Spacer(modifier = Modifier.height(8.dp))

        // Builds one radio row per ServerEnvironment entry, in the enum's declaration order.
        ServerEnvironment.entries.forEach { environment ->
            Row(
                modifier = Modifier.fillMaxWidth(),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = selectedServerEnvironment == environment,
                    onClick = {
                        if (selectedServerEnvironment != environment) {
                            selectedServerEnvironment = environment
                            // The choice is saved before the fields are cleared; clearAuthToken
                            // runs in its own coroutine and nothing here waits for it.
                            ServerSettingsStore.setEnvironment(context, environment)
                            scope.launch { clearAuthToken() }
                            // Both credentials are wiped, so values typed for one server are never
                            // submitted to another.
                            username = ""
                            password = ""
                        }
                    }
                )
                Text(text = environment.displayName)
            }
        }

        // The warning appears for every environment except PRODUCTION.
        if (selectedServerEnvironment != ServerEnvironment.PRODUCTION) {
            Spacer(modifier = Modifier.height(8.dp))
            Text(
                text = "TEST DATA ONLY...NO TOUCHIE",
                color = MaterialTheme.colorScheme.error,
                style = MaterialTheme.typography.labelLarge
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        OutlinedTextField(
            value = username,
            onValueChange = { username = it },
            modifier = Modifier
                .fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(
                color = MaterialTheme.colorScheme.onSurface
            ),
            label = { Text("Username") },
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                cursorColor = MaterialTheme.colorScheme.primary,
                focusedLabelColor = MaterialTheme.colorScheme.primary,
                unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )

        Spacer(modifier = Modifier.height(12.dp))

        OutlinedTextField(
            value = password,
            onValueChange = { password = it },
            modifier = Modifier
                .fillMaxWidth(),
            textStyle = LocalTextStyle.current.copy(
                color = MaterialTheme.colorScheme.onSurface
            ),
            label = { Text("Password") },
            visualTransformation = PasswordVisualTransformation(),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
            singleLine = true,
            colors = OutlinedTextFieldDefaults.colors(
                focusedTextColor = MaterialTheme.colorScheme.onSurface,
                unfocusedTextColor = MaterialTheme.colorScheme.onSurface,
                cursorColor = MaterialTheme.colorScheme.primary,
                focusedLabelColor = MaterialTheme.colorScheme.primary,
                unfocusedLabelColor = MaterialTheme.colorScheme.onSurfaceVariant
            )
        )

        // The view model's error text appears only while it is non-null, between the password
        // field and the login button.
        error?.let {
            Spacer(modifier = Modifier.height(12.dp))
            Text(
                text = it,
                color = MaterialTheme.colorScheme.error
            )
        }

        Spacer(modifier = Modifier.height(24.dp))

        // The username is passed untrimmed, even though the success effect saves a trimmed copy.
        // Disabling the button while isLoading is true blocks a second submit, and the spinner
        // replaces the label at the same 56dp height.
        Button(
            onClick = {
                viewModel.login(username, password)
            },
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !isLoading
        ) {
            if (isLoading) {
                CircularProgressIndicator(modifier = Modifier.size(24.dp))
            } else {
                Text("Login")
            }
        }

        Spacer(modifier = Modifier.height(12.dp))
        // Opens the dialog in mode 1 with all reset fields cleared and the identifier prefilled
        // from the login username. This way a code, message or error from an earlier attempt is
        // never shown again.
        TextButton(
            enabled = !isLoading,
            onClick = {
                resetUsername = username
                resetDialogMode = 1
                resetCode = ""
                newPassword = ""
                confirmPassword = ""
                codeMessage = null
                resetStatus = null
                showResetDialog = true
            }
        ) {
            Text("Forgot Password?")
        }

        // Navigation to sign-up is left to the caller, and the button is disabled during a login
        // the same way the other actions are.
        OutlinedButton(
            onClick = onCreateAccount,
            modifier = Modifier
                .fillMaxWidth()
                .height(56.dp),
            enabled = !isLoading
        ) {
            Text("Create Account")
        }

        Spacer(modifier = Modifier.height(24.dp))

        Text(
            text = "App Version 1.51",
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )

        Spacer(modifier = Modifier.height(48.dp))
    }

    if (showResetDialog) {
        // While a request is in flight, the outside-tap dismissal is ignored and Cancel is
        // disabled, so the dialog cannot close with a coroutine still writing to its state.
        AlertDialog(
            onDismissRequest = { if (!resetInProgress) showResetDialog = false },
            confirmButton = {
                Button(
                    onClick = {
                        resetStatus = null
                        if (resetDialogMode == 1) {
                            // Mode 1: a blank identifier only shows an error. Otherwise the code
                            // is requested for the trimmed identifier, and on success the dialog
                            // moves to mode 2 and shows the server's message.
                            when {
                                resetUsername.trim().isEmpty() -> {
                                    resetStatus = "Enter your username or email."
                                }
                                else -> {
                                    resetInProgress = true
                                    scope.launch {
                                        val result = repository.requestPasswordReset(resetUsername.trim())
                                        // resetInProgress is cleared before the result is handled,
                                        // so the buttons are enabled again on both success and
                                        // failure.
                                        resetInProgress = false
                                        result.fold(
                                            onSuccess = {
                                                codeMessage = it.message
                                                resetDialogMode = 2
                                                resetStatus = null
                                            },
                                            onFailure = {
                                                resetStatus = it.message ?: "Unable to send reset code."
                                            }
                                        )
                                    }
                                }
                            }
                        } else {
                            // The checks run in order and only the first failure is reported. For
                            // example, code "12345" with password "short" shows just the 6-digit
                            // message. The code field accepts only digits, so trimming the code
                            // does not change it; newPassword is checked and sent without
                            // trimming.
                            when {
                                resetCode.length != 6 -> resetStatus = "Enter the 6-digit code."
                                newPassword.length < 8 -> resetStatus = "Password must be at least 8 characters."
                                newPassword != confirmPassword -> resetStatus = "Passwords do not match."
                                else -> {
                                    resetInProgress = true
                                    scope.launch {
                                        val result = repository.confirmPasswordReset(
                                            identifier = resetUsername.trim(),
                                            code = resetCode.trim(),
                                            newPassword = newPassword
                                        )
                                        resetInProgress = false
                                        result.fold(
                                            onSuccess = {
                                                password = ""
                                                showResetDialog = false
                                                resetDialogMode = 1
                                                codeMessage = null
                                            },
                                            onFailure = {
                                                resetStatus = it.message ?: "Unable to reset password."
                                            }
                                        )
                                    }
                                }
                            }
                        }
                    },
                    enabled = !resetInProgress
                ) {
                    // The spinner replaces the label while a request runs, and the label follows
                    // the current mode.
                    if (resetInProgress) {
                        CircularProgressIndicator(modifier = Modifier.size(20.dp))
                    } else {
                        Text(if (resetDialogMode == 1) "Send Code" else "Reset Password")
                    }
                }
            },
            dismissButton = {
                TextButton(
                    onClick = { showResetDialog = false },
                    enabled = !resetInProgress
                ) {
                    Text("Cancel")
                }
            },
            title = { Text(if (resetDialogMode == 1) "Forgot Password" else "Enter Reset Code") },
            text = {
                Column(
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                    horizontalAlignment = Alignment.Start
                ) {
                    // Mode 1 shows a single identifier field; mode 2 shows the server's message,
                    // the code, the new password and its confirmation.
                    if (resetDialogMode == 1) {
                        Text(text = "Enter your Cedar & Moss username or email address.")
                        OutlinedTextField(
                            value = resetUsername,
                            onValueChange = { resetUsername = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Username or Email") },
                            singleLine = true
                        )
                    } else {
                        // codeMessage holds the message from the last successful code request and
                        // is cleared when a resend starts.
                        if (codeMessage != null) {
                            Text(text = codeMessage.orEmpty())
                        }
                        OutlinedTextField(
                            value = resetCode,
                            onValueChange = { input ->
                                resetCode = input.filter { it.isDigit() }.take(6)
                            },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Reset Code") },
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = newPassword,
                            onValueChange = { newPassword = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("New Password") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true
                        )
                        OutlinedTextField(
                            value = confirmPassword,
                            onValueChange = { confirmPassword = it },
                            modifier = Modifier.fillMaxWidth(),
                            label = { Text("Confirm Password") },
                            visualTransformation = PasswordVisualTransformation(),
                            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                            singleLine = true
                        )
                        // Requests another code without leaving mode 2, using the identifier
                        // entered in mode 1. The old message is cleared first, so a failed resend
                        // does not leave a stale confirmation next to the error.
                        TextButton(
                            onClick = {
                                resetStatus = null
                                codeMessage = null
                                if (resetUsername.trim().isEmpty()) {
                                    resetStatus = "Enter your username or email."
                                } else {
                                    resetInProgress = true
                                    scope.launch {
                                        val result = repository.requestPasswordReset(resetUsername.trim())
                                        resetInProgress = false
                                        result.fold(
                                            onSuccess = { codeMessage = it.message },
                                            onFailure = { resetStatus = it.message ?: "Unable to send reset code." }
                                        )
                                    }
                                }
                            },
                            enabled = !resetInProgress
                        ) {
                            Text("Send Reset Code")
                        }
                    }
                    // Validation and server errors from both modes appear at the bottom of the
                    // dialog body. Each confirm or resend tap clears the error, so only the latest
                    // one is shown.
                    resetStatus?.let {
                        Text(
                            text = it,
                            color = MaterialTheme.colorScheme.error
                        )
                    }
                }
            }
        )
    }
}
