package com.caldazo.app

import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.ServerEnvironment
import com.caldazo.app.network.ServerSettingsStore
import com.caldazo.stubs.StubBackend
import kotlinx.coroutines.runBlocking

/**
 * Launches MainActivity the way the app is run here: the stand-in backend (stubs/StubServer.kt)
 * started and freshly seeded, the server setting on EMULATOR (whose address is the system property
 * caldazo.baseUrl the stand-in sets), optionally a stored sign-in token of a seeded user, and
 * optionally a deep link as the launch intent.
 */
fun launchApp(signedInAs: String? = null, link: String? = null): ActivityScenario<MainActivity> {
    StubBackend.start()
    StubBackend.reset()
    val context = ApplicationProvider.getApplicationContext<Context>()
    ServerSettingsStore.setEnvironment(context, ServerEnvironment.EMULATOR)
    runBlocking {
        AuthTokenStore.initialize(context)
        AuthTokenStore.clearToken()
        signedInAs?.let { AuthTokenStore.setToken(synchronized(StubBackend) { StubBackend.state.issueToken(StubBackend.state.findUser(it)!!) }) }
    }
    val intent = Intent(context, MainActivity::class.java)
    link?.let { intent.action = Intent.ACTION_VIEW; intent.data = Uri.parse(it) }
    return ActivityScenario.launch(intent)
}
