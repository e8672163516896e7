/*
 * Renders an account registration form whose four field values live in local remembered state, and
 * submits them through RegisterViewModel.register. The view model's loading, error, success and
 * verification-URL flows drive what is shown. When a success message arrives, an effect copies it
 * into local confirmation state, clears it in the view model and, if a verification URL is
 * present, reports the normalized email and that URL through onRegisterSubmit. A non-null
 * confirmation swaps the form for the message and follow-up buttons. All navigation goes through
 * the caller's callbacks.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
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
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caldazo.app.viewmodel.RegisterViewModel

/**
 * The default viewModel() ties the view model to the nearest ViewModelStoreOwner, so its flows
 * outlive recompositions of this screen; callers may pass their own instance instead.
 */
@Composable
fun RegisterScreen(
    onBack: () -> Unit,
    onRegisterSubmit: (recipient: String, verificationUrl: String) -> Unit,
    onOpenEmailApp: () -> Unit,
    onContinueAccountSetup: () -> Unit,
    onBackToLoginAfterSubmit: () -> Unit,
    viewModel: RegisterViewModel = viewModel()
) {
    // Its members are passed as the label and content slots of the fields and buttons below.
    val labels = ComposableSingletonsRegisterScreen
    // Plain remember keeps typed values across recompositions but not across activity recreation,
    // so a configuration change empties the form.
    var username by remember { mutableStateOf("") }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // Null means form mode. It is kept here rather than read from successMessage because the view
    // model's success is cleared right after it is copied.
    var confirmation by remember { mutableStateOf<String?>(null) }
    val isLoading by viewModel.isLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val successMessage by viewModel.successMessage.collectAsState()
    // Read only inside the effect, which is keyed on successMessage alone, so a URL change by
    // itself does not re-run it.
    val verificationUrl by viewModel.verificationUrl.collectAsState()

    // The success is consumed once, so coming back to this screen shows the form again instead of
    // sending the verification email a second time.
    LaunchedEffect(successMessage) {
        successMessage?.let { message ->
            confirmation = message
            viewModel.consumeSuccess()
            verificationUrl?.let { onRegisterSubmit(email.trim().lowercase(), it) }
        }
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
            text = "Create Account",
            style = MaterialTheme.typography.headlineMedium
        )

        // Copying the delegated var into a val lets the compiler smart-cast it to non-null inside
        // the branch.
        val message = confirmation
        if (message != null) {
            Text(
                text = message,
                style = MaterialTheme.typography.bodyLarge
            )
            Button(
                onClick = onOpenEmailApp,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                content = labels.openEmailAppText
            )
            OutlinedButton(
                onClick = onContinueAccountSetup,
                modifier = Modifier.fillMaxWidth().height(56.dp),
                content = labels.continueSetupText
            )
            // This callback is separate from onBack so the caller can tell a return after a
            // successful submit from one that abandons the form.
            TextButton(onClick = onBackToLoginAfterSubmit, content = labels.backToLoginText)
        } else {
            OutlinedTextField(
                value = username,
                onValueChange = { username = it },
                modifier = Modifier.fillMaxWidth(),
                label = labels.usernameLabel,
                singleLine = true
            )
            OutlinedTextField(
                value = email,
                onValueChange = { email = it },
                modifier = Modifier.fillMaxWidth(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email),
                label = labels.emailLabel,
                singleLine = true
            )
            OutlinedTextField(
                value = password,
                onValueChange = { password = it },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                label = labels.passwordLabel,
                singleLine = true
            )
            OutlinedTextField(
                value = confirmPassword,
                onValueChange = { confirmPassword = it },
                modifier = Modifier.fillMaxWidth(),
                visualTransformation = PasswordVisualTransformation(),
                keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password),
                label = labels.confirmPasswordLabel,
                singleLine = true
            )

            // Errors appear only in form mode, since the confirmation branch never reads
            // errorMessage.
            errorMessage?.let {
                Text(
                    text = it,
                    color = MaterialTheme.colorScheme.error
                )
            }

            // Disabling while isLoading is true stops repeat taps from starting overlapping
            // register calls. Field values go through as typed, so any trimming or matching check
            // of the two passwords happens in the view model.
            Button(
                onClick = { viewModel.register(username, email, password, confirmPassword) },
                modifier = Modifier.fillMaxWidth().height(56.dp),
                enabled = !isLoading
            ) {
                // The spinner replaces the label for as long as the request runs, so the button
                // keeps its 56 dp height.
                if (isLoading) {
                    CircularProgressIndicator(modifier = Modifier.size(24.dp))
                } else {
                    Text("Create Account")
                }
            }
            // Leads to the same setup step as the confirmation view without registering again, and
            // is disabled during a request like the submit button.
            OutlinedButton(
                onClick = onContinueAccountSetup,
                modifier = Modifier.fillMaxWidth(),
                enabled = !isLoading,
                content = labels.alreadyCreatedAccountText
            )
            TextButton(onClick = onBack, content = labels.backToLoginFromFormText)
        }
    }
}
