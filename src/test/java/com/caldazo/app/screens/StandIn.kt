package com.caldazo.app.screens

import android.content.Context
import androidx.compose.ui.test.junit4.ComposeContentTestRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.test.core.app.ApplicationProvider
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.RetrofitClient
import com.caldazo.app.repository.QwestRepository
import com.caldazo.stubs.StubBackend
import kotlinx.coroutines.runBlocking

/** Screen tests: a freshly seeded stand-in server, the app pointed at it, optionally signed in as a seeded user. */
fun useStandIn(signInAs: String? = null) {
    StubBackend.start()
    StubBackend.reset()
    runBlocking {
        AuthTokenStore.initialize(ApplicationProvider.getApplicationContext<Context>())
        AuthTokenStore.clearToken()
        RetrofitClient.setBaseUrl(StubBackend.baseUrl)
    }
    signInAs?.let { signIn(it) }
}

/** Signs a seeded user in through the app's own repository, which stores the token. */
fun signIn(username: String) = runBlocking { QwestRepository().login(username, StubBackend.state.findUser(username)!!.password) }

/** Waits for a condition, running the main looper meanwhile (plain waitUntil does not under Robolectric). */
fun ComposeContentTestRule.await(condition: () -> Boolean) = waitUntil(LONG) { waitForIdle(); condition() }

fun ComposeContentTestRule.waitForText(text: String, substring: Boolean = false) =
    await { onAllNodesWithText(text, substring).fetchSemanticsNodes().isNotEmpty() }

/** Robolectric's default screen is 320x470dp; a tall one (height only: a set width makes dialogs with text fields never idle, robolectric#8460) keeps whole screens on it, so taps reach their nodes. */
const val TALL_SCREEN = "h1600dp"

/** Generous: the first request of a test JVM loads OkHttp, Retrofit and Gson through Robolectric's class loader. */
const val LONG = 30_000L
