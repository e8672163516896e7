package com.caldazo.app.viewmodel

import com.caldazo.app.TestBackend
import com.caldazo.app.TestBackend.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    @Before fun setUp() = TestBackend.fresh()

    @Test fun registerCreatesAPendingAccountAndRefusesATakenName() {
        val vm = RegisterViewModel()
        // The email is in mixed case; the stub's register route lowercases it before storing.
        vm.register("newbie", "Newbie@Example.com", "newbie-pass", "newbie-pass")
        assertTrue(await({ vm.successMessage.value })!!.startsWith("Account created."))
        // Same username, different email: the stub checks the username before the email, so the
        // username message is the one shown.
        vm.register("newbie", "other@example.com", "newbie-pass", "newbie-pass")
        assertEquals("That username is already taken.", await({ vm.errorMessage.value }))
    }
}
