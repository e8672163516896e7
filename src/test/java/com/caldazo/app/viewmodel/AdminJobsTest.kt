/*
 * Checks two refusals of JuneQwestViewModel: approving a blocked proposal, and loading the queue
 * as a non-admin.
 */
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
class AdminJobsTest {
    /**
     * JUnit creates a new instance for each test, so no error state carries over between the two
     * tests.
     */
    private val june = JuneQwestViewModel()

    @Before fun setUp() = TestBackend.fresh()

    @Test fun blockedProposalCannotBeApproved() {
        TestBackend.signIn("avery")
        june.submitDecision(2, "approve", "Looks fine.")
        assertEquals("June validation rejected this conversion. Review it on the web portal.", await({ june.error.value }))
    }

    @Test fun nonAdminIsRefusedTheQueue() {
        TestBackend.signIn("riley")
        june.loadQueue()
        // The same text the stub's systemAdmin check throws with its 403.
        assertEquals("System administrator permission required.", await({ june.error.value }))
    }
}
