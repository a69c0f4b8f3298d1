/*
 * Signs a user in by one of three routes and leaves the sign-in itself to AppSession. Form input,
 * mode and progress live in remembered state: byPhone picks email or phone, and sentTo moves the
 * phone route from asking for a number to entering the code. Each form button hands its call to
 * run, which launches it on AppSession.scope, tracks busy and turns an ApiError into the shown
 * error. The Google button appears only once googleAvailable returns true, and it starts that flow
 * directly with the Context.
 */
package com.obbevel.app.ui

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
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
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import com.obbevel.app.R
import com.obbevel.app.data.AppSession
import com.obbevel.app.net.ApiError
import kotlinx.coroutines.launch

/**
 * Sign-in: email and password, or a phone number and a WhatsApp code, or Google where the
 * server offers it.
 */
@Composable
fun LoginScreen() {
    val context = LocalContext.current
    // false shows the email form; the button at the bottom toggles it.
    var byPhone by remember { mutableStateOf(false) }
    var email by remember { mutableStateOf("") }
    var password by remember { mutableStateOf("") }
    var phone by remember { mutableStateOf("") }
    var code by remember { mutableStateOf("") }
    /** Where the code went; non-null once a code was requested. */
    var sentTo by remember { mutableStateOf<String?>(null) }
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var google by remember { mutableStateOf(false) }

    // Asked once when the screen first composes; until it answers, google stays false and the
    // button stays hidden.
    LaunchedEffect(Unit) { google = AppSession.googleAvailable() }

    // Calls run on AppSession.scope: a successful sign-in leaves this screen, and the profile load
    // that follows must not be cancelled with it.
    fun run(block: suspend () -> Unit) {
        // busy is set before the launch so the buttons disable at the tap, and finally clears it
        // whether the call succeeds or throws. Only an ApiError is caught, and its message becomes
        // error.
        busy = true
        error = null
        AppSession.scope.launch {
            try { block() } catch (e: ApiError) { error = e.message } finally { busy = false }
        }
    }
    // The buttons also stay disabled while AppSession.signInBusy is true, so work that AppSession
    // reports as in progress blocks these forms too.
    val working = busy || AppSession.signInBusy

    Column(
        Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background)
            .verticalScroll(rememberScrollState())
            .imePadding()
            .padding(24.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text("Tabli", style = MaterialTheme.typography.headlineLarge, fontWeight = FontWeight.Bold, color = Brand.deep)
        Text("Sign in to your team inbox", color = MaterialTheme.colorScheme.onSurfaceVariant)
        // Copied to a local val so the code-entry branch can use it as non-null.
        val sent = sentTo
        // Three states, checked in order: the email form when not byPhone, number entry until a
        // code is sent, then code entry.
        when {
            !byPhone -> {
                OutlinedTextField(
                    value = email, onValueChange = { email = it }, label = { Text("Email") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Email), modifier = Modifier.fillMaxWidth(),
                )
                OutlinedTextField(
                    value = password, onValueChange = { password = it }, label = { Text("Password") }, singleLine = true,
                    visualTransformation = PasswordVisualTransformation(),
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Password), modifier = Modifier.fillMaxWidth(),
                )
                // The email is trimmed but the password is sent as typed; the button needs a
                // non-blank email and a non-empty password, so a password made of spaces is
                // accepted.
                Button(
                    onClick = { run { AppSession.signIn(email.trim(), password) } },
                    enabled = !working && email.isNotBlank() && password.isNotEmpty(), modifier = Modifier.fillMaxWidth(),
                ) { Text("Sign in") }
            }
            sent == null -> {
                OutlinedTextField(
                    value = phone, onValueChange = { phone = it }, label = { Text("WhatsApp number") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone), modifier = Modifier.fillMaxWidth(),
                )
                // On success, sentTo becomes the server's masked destination or, if it has none,
                // the trimmed number, which switches the form to code entry; on an ApiError sentTo
                // stays null and the number form remains.
                Button(
                    onClick = { run { sentTo = AppSession.requestCode(phone.trim()).masked ?: phone.trim() } },
                    enabled = !working && phone.isNotBlank(), modifier = Modifier.fillMaxWidth(),
                ) { Text("Send code") }
            }
            else -> {
                Text("We sent a code to WhatsApp on $sent.")
                OutlinedTextField(
                    value = code, onValueChange = { code = it }, label = { Text("Code") }, singleLine = true,
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword), modifier = Modifier.fillMaxWidth(),
                )
                // Verifies against the phone field, trimmed the same way as when the code was
                // requested; that field is hidden in this state, so it still holds the number the
                // code went to.
                Button(
                    onClick = { run { AppSession.verifyCode(phone.trim(), code.trim()) } },
                    enabled = !working && code.isNotBlank(), modifier = Modifier.fillMaxWidth(),
                ) { Text("Verify") }
                // Goes back to number entry, dropping the code but keeping the typed number.
                TextButton(onClick = { sentTo = null; code = "" }) { Text("Change number") }
            }
        }
        // The spinner shows for a local call and for AppSession's own busy state alike.
        if (working) CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.dp)
        (error ?: AppSession.signInError)?.let { Text(it, color = MaterialTheme.colorScheme.error) }
        // The Google call isn't wrapped in run, so the local busy and error states are untouched;
        // only working disables the button.
        if (google) {
            OutlinedButton(
                onClick = { AppSession.startGoogle(context) }, enabled = !working, modifier = Modifier.fillMaxWidth(),
            ) {
                Image(painterResource(R.drawable.ic_google), contentDescription = "Google", Modifier.size(18.dp))
                Spacer(Modifier.width(8.dp))
                Text("Continue with Google")
            }
        }
        // Switching routes clears the local error but keeps sentTo, so going back to the phone
        // route resumes at code entry.
        TextButton(onClick = { byPhone = !byPhone; error = null }) {
            Text(if (byPhone) "Use email and password instead" else "Use a WhatsApp code instead")
        }
    }
}
