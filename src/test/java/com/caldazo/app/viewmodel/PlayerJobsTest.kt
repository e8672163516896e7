/*
 * Checks that a signed-in player can report a Quest once, and that a second report on the same
 * Quest is refused while the first is unresolved.
 */
package com.caldazo.app.viewmodel

import com.caldazo.app.TestBackend
import com.caldazo.app.TestBackend.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    @Before fun setUp() {
        TestBackend.fresh()
        TestBackend.signIn("riley")
    }

    @Test fun reportIsSentOnceWhileUnresolved() {
        val vm = QwestReportViewModel()
        vm.submitReport(1, "inaccurate_information", "The lamp is gone")
        assertEquals("Thank you. Our team will review this Qwest.", await({ vm.successMessage.value }))
        // A different reason and an empty note still count as a duplicate, since the refusal is
        // per Quest.
        vm.submitReport(1, "other", "")
        assertEquals("You already have an unresolved report for this Qwest.", await({ vm.error.value }))
    }
}
