package com.caldazo.app.viewmodel

import com.caldazo.app.TestBackend
import com.caldazo.app.TestBackend.await
import com.caldazo.app.models.BetaInvitation
import com.caldazo.app.models.Qwest
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class BuilderJobsTest {
    /**
     * Shared across every call in a test, so selectedQwest reflects the latest operation.
     */
    private val vm = QwestBuilderViewModel()

    @Before fun setUp() = TestBackend.fresh()

    /**
     * Blocks until the create callback fires, so the stops are added in the order the test writes
     * them.
     */
    private fun addPoint(qwestId: Int, type: String, title: String, latitude: Double) {
        var done = false
        vm.createRoutePoint(qwestId, type, true, title, "About $title", null, latitude, -70.25, 150, 10) { done = true }
        await({ done }) { it }
    }

    @Test fun playerDraftsARouteAndSubmitsItForReview() {
        TestBackend.signIn("riley")
        var draft: Qwest? = null
        vm.createDraft("Cove Walk", "Three views of the cove.", "Portland", "ME", "US", "easy", 30,
            "point_to_point", "walking", null, false, null) { draft = it }
        val id = await({ draft })!!.id
        assertTrue(vm.qwests.value.any { it.id == id })
        addPoint(id, "start", "Start", 43.62)
        addPoint(id, "end", "End", 43.60)
        // The start and end are added before the midpoints, yet End is still last below, so new
        // midpoints land before the end.
        addPoint(id, "midpoint", "First", 43.615)
        addPoint(id, "midpoint", "Second", 43.61)
        val second = vm.selectedQwest.value!!.routePoints!!.first { it.title == "Second" }
        // Moving Second up once swaps it with First: Start, First, Second, End becomes Start,
        // Second, First, End.
        vm.moveRoutePoint(id, second.id, "up") {}
        await({ vm.selectedQwest.value!!.routePoints!!.map { it.title } }) { it == listOf("Start", "Second", "First", "End") }
        vm.submitQwest(id) {}
        // The predicate holds the poll until the status reads submitted.
        assertEquals("submitted", await({ vm.selectedQwest.value!!.status }) { it == "submitted" })
        vm.publishQwest(id) {}
        // Submitting did not give riley the right to publish.
        assertEquals("You do not have permission to publish this Qwest.", await({ vm.errorMessage.value }))
    }

    @Test fun selfPublishingBuilderSubmitsAndPublishes() {
        TestBackend.signIn("bailey")
        vm.submitQwest(5) {}
        // For bailey, submitting yields approved with no separate review step.
        assertEquals("approved", await({ vm.selectedQwest.value?.status }))
        vm.publishQwest(5) {}
        await({ vm.selectedQwest.value!!.isPubliclyAvailable }) { it }
    }
}
