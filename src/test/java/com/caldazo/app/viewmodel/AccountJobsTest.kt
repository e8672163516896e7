package com.caldazo.app.viewmodel

import com.caldazo.app.TestBackend
import com.caldazo.app.TestBackend.await
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.RetrofitClient
import com.caldazo.app.repository.AuthRepository
import com.caldazo.app.repository.QwestRepository
import com.caldazo.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @Before fun setUp() = TestBackend.fresh()

    @Test fun loginSignsInAndStoresTheToken() {
        val vm = LoginViewModel()
        vm.login("riley", "riley-pass-1")
        assertEquals("riley", await({ vm.user.value })!!.username)
        assertTrue(AuthTokenStore.hasToken())
    }

    @Test fun loginWithWrongPasswordShowsTheServerError() {
        val vm = LoginViewModel()
        vm.login("riley", "wrong-password")
        assertEquals("Invalid username or password.", await({ vm.errorMessage.value }))
        assertTrue(!AuthTokenStore.hasToken())
    }

    @Test fun registerCreatesAPendingAccountAndRefusesATakenName() {
        val vm = RegisterViewModel()
        vm.register("newbie", "Newbie@Example.com", "newbie-pass", "newbie-pass")
        assertTrue(await({ vm.successMessage.value })!!.startsWith("Account created."))
        vm.register("newbie", "other@example.com", "newbie-pass", "newbie-pass")
        assertEquals("That username is already taken.", await({ vm.errorMessage.value }))
    }

    @Test fun agreementAcceptedThroughAuthRepositorySignsIn() {
        val vm = LoginViewModel()
        vm.login("morgan", "morgan-pass-1")
        val token = await({ vm.agreementToken.value })!!
        runBlocking {
            val repository = AuthRepository()
            assertEquals("2025-06", repository.getCurrentAgreement(token).getOrThrow().version)
            val accepted = repository.acceptAgreement(token, true, true, true, true).getOrThrow()
            assertEquals(accepted.accessToken, AuthTokenStore.getToken())
            assertEquals("morgan", QwestRepository().getProfile().user.username)
        }
    }

    @Test fun revokedTokenRaisesTheSignOutSignal() {
        TestBackend.signIn("riley")
        var signedOut = false
        RetrofitClient.setUnauthorizedHandler { signedOut = true }
        StubBackend.revokeToken(AuthTokenStore.getToken()!!)
        val vm = ProfileViewModel()
        vm.loadProfile()
        await({ signedOut }) { it }
        assertEquals(null, vm.profile.value)
    }
}
