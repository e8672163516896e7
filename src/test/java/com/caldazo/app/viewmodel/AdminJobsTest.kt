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
    private val june = JuneQwestViewModel()

    @Before fun setUp() = TestBackend.fresh()

    @Test fun adminAccessComesFromTheRoles() {
        TestBackend.signIn("avery")
        val vm = AdminAccessViewModel()
        vm.loadAccess()
        val access = await({ vm.access.value })!!
        assertTrue(access.hasAccess && access.isSystemAdmin)
        assertEquals("Harbor Trails Society", access.organizations.single().name)
    }

    @Test fun juneProposalIsApprovedThenPublished() {
        TestBackend.signIn("avery")
        june.loadQueue(status = "pending_review")
        assertEquals(listOf(2, 1), await({ june.queue.value })!!.items.map { it.id })
        june.submitDecision(1, "approve", "Ready for travelers.")
        assertEquals("Proposal approved as an inactive draft.", await({ june.message.value }))
        assertTrue(await({ june.detail.value })!!.canPublish)
        june.publishJune(1)
        await({ june.detail.value?.proposal?.status }) { it == "published" }
        val explore = ExploreViewModel()
        await({ explore.qwests.value }) { list -> list.any { it.title == "Tidepool Discovery Walk" } }
    }

    @Test fun blockedProposalCannotBeApproved() {
        TestBackend.signIn("avery")
        june.submitDecision(2, "approve", "Looks fine.")
        assertEquals("June validation rejected this conversion. Review it on the web portal.", await({ june.error.value }))
    }

    @Test fun autoPublishSettingIsSaved() {
        TestBackend.signIn("avery")
        june.setAutoPublish(true)
        assertEquals("June Auto Publish enabled", await({ june.message.value }))
        val reopened = JuneQwestViewModel()
        reopened.loadPolicy()
        await({ reopened.autoPublish.value }) { enabled -> enabled }
    }

    @Test fun nonAdminIsRefusedTheQueue() {
        TestBackend.signIn("riley")
        june.loadQueue()
        assertEquals("System administrator permission required.", await({ june.error.value }))
    }
}
