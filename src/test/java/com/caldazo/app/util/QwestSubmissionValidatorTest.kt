/*
 * Plain unit tests of QwestSubmissionValidator. stop and qwest build models that vary only in the
 * fields the checks look at, and failed gives the labels of the failing checks in the validator's
 * order. Each case fixes the exact list, so adding, dropping or reordering a check changes these
 * expectations.
 */
package com.caldazo.app.util

import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class QwestSubmissionValidatorTest {
    /**
     * The default latitude differs per stop (stop 3 sits at 40 + 3 / 100.0 = 40.03), so start and
     * end are apart unless a test gives them the same lat.
     */
    private fun stop(id: Int, type: String, lat: Double = 40.0 + id / 100.0, next: List<Int> = emptyList(), points: Int = 10) =
        QwestStop(id, 1, id, type, true, "Stop $id", null, null, nextStopIds = next, latitude = lat, longitude = -75.0,
            radius = 150, checkInType = "gps", points = points, hint = null, rewardOverride = null, active = true)

    private fun qwest(routeType: String, points: List<QwestStop>, requiredMidpoints: Int? = null) =
        Qwest(1, "Old Town", "A walk", points.size, null, "Easy", 60, "Lancaster", active = false, imageUrl = null,
            travelMode = "walking", routeType = routeType, requiredMidpoints = requiredMidpoints, routePoints = points)

    /**
     * Keeps only failing checks, by label, in the order validate returns them.
     */
    private fun failed(qwest: Qwest) = QwestSubmissionValidator.validate(qwest).filterNot { it.passed }.map { it.label }

    @Test
    fun completeLinearRoutePassesEveryCheck() {
        val qwest = qwest("point_to_point", listOf(stop(1, "start"), stop(2, "midpoint"), stop(3, "end")))
        assertTrue(QwestSubmissionValidator.isReadyToSubmit(qwest))
    }

    @Test
    fun linearRouteReportsWhatIsMissingOrMisplaced() {
        // An empty route fails the route, start and end checks and nothing else.
        assertEquals(listOf("Route points", "Start point", "End point"), failed(qwest("point_to_point", emptyList())))
        // The end comes before the start, both sit at latitude 1.0, and the start is worth 0
        // points, so the points, order and distinct-location checks fail.
        assertEquals(
            listOf("Puzzle Points", "Start is first", "End is last", "Start and End locations"),
            failed(qwest("point_to_point", listOf(stop(3, "end", lat = 1.0), stop(1, "start", lat = 1.0, points = 0)))),
        )
        // A start and end in one place, listed in order, pass every check for a loop.
        assertEquals(emptyList<String>(), failed(qwest("loop", listOf(stop(1, "start", lat = 1.0), stop(3, "end", lat = 1.0)))))
        // A blank title and travel mode "unspecified" each fail while the route itself passes.
        assertEquals(
            listOf("Quest title", "Travel mode"),
            failed(qwest("point_to_point", listOf(stop(1, "start"), stop(3, "end"))).copy(title = " ", travelMode = "unspecified")),
        )
    }

    @Test
    fun branchingAndOpenCollectionHaveTheirOwnRules() {
        // Stop 2 lists only itself as next and no stop is an ending, so both the ending check and
        // that stop's choices fail.
        val loopBack = qwest("branching", listOf(stop(1, "start", next = listOf(2)), stop(2, "midpoint", next = listOf(2))))
        assertEquals(listOf("Story ending", "Stop 2: valid choices"), failed(loopBack))
        // This route has a start stop and only one midpoint for two required midpoints, so the
        // no-start check and the availability check fail.
        val collection = qwest("open_collection", listOf(stop(1, "start"), stop(2, "midpoint")), requiredMidpoints = 2)
        assertEquals(listOf("No Start point", "Completion Required available"), failed(collection))
        // With requiredMidpoints left null, the Completion Required check fails.
        assertEquals(listOf("Completion Required"), failed(qwest("open_collection", listOf(stop(2, "midpoint")))))
    }
}
