/*
 * Builds a pass/fail checklist for a Qwest before submission, one item per rule, with an error
 * message only on failed items. validate runs the shared checks on text fields, time, travel mode
 * and route points. It then runs exactly one branch: open_collection, branching, or, for any other
 * routeType including loop, the linear route checks. Every check appends to one mutable list, so
 * items appear in the order the checks run. isReadyToSubmit turns that list into a single answer.
 */
package com.caldazo.app.util

import com.caldazo.app.models.Qwest
import com.caldazo.app.models.QwestStop

object QwestSubmissionValidator {

    fun validate(qwest: Qwest): List<SubmissionChecklistItem> {
        // Null routePoints counts as empty, so "Route points" fails while "Puzzle Points" passes,
        // because all on an empty list is true.
        val points = qwest.routePoints ?: emptyList()
        val items = mutableListOf<SubmissionChecklistItem>()

        items += check(
            qwest.title.isNotBlank(),
            "Quest title",
            "A Quest title is required."
        )
        items += check(
            qwest.description.isNotBlank(),
            "Description",
            "A description is required."
        )
        items += check(
            qwest.city.isNotBlank(),
            "City or general area",
            "A city or general area is required."
        )
        items += check(
            qwest.estimatedMinutes > 0,
            "Estimated time",
            "Estimated time must be greater than zero minutes."
        )
        // Only these five exact lowercase strings pass; "Walking" fails.
        items += check(
            qwest.travelMode in setOf("walking", "hiking", "paddling", "cycling", "driving"),
            "Travel mode",
            "Select how players travel this Quest."
        )
        items += check(
            points.isNotEmpty(),
            "Route points",
            "The Quest has no route points."
        )
        // One item covers the whole route, so a single point worth 0 or 101 fails it.
        items += check(
            points.all { it.points in 1..100 },
            "Puzzle Points",
            "Every route point must have 1–100 Puzzle Points."
        )

        if (qwest.routeType == "open_collection") {
            validateOpenCollection(qwest, points, items)
            return items
        }
        if (qwest.routeType == "branching") {
            validateBranching(points, items)
            return items
        }

        validateRoute(qwest, points, items)
        return items
    }

    fun isReadyToSubmit(qwest: Qwest): Boolean {
        val checks = validate(qwest)
        // The Qwest is ready only when every checklist item passed; one failure blocks submission.
        return checks.isEmpty() || checks.all { it.passed }
    }

    private fun validateBranching(
        points: List<QwestStop>,
        items: MutableList<SubmissionChecklistItem>
    ) {
        val starts = points.filter { it.pointType == "start" }
        // An ending is an explicit end point or any non-start point with no next stops. For
        // example, with A as start leading to B, and B having no next stops, B counts as an
        // ending.
        val hasEnding = points.any {
            it.pointType == "end" || (it.pointType != "start" && it.nextStopIds.isEmpty())
        }
        items += check(starts.size == 1, "Story Start", "A branching Quest must have exactly one Start point.")
        items += check(hasEnding, "Story ending", "Add an End point or leave a story location with no next destination.")

        // Unlock rules must name ids present in this Quest, while choices are checked only against
        // self-reference.
        val ids = points.map { it.id }.toSet()
        for (point in points) {
            // Each point adds two items labelled with its title, so the checklist grows with the
            // number of points.
            items += check(
                !point.nextStopIds.contains(point.id),
                "${point.title}: valid choices",
                "A story point cannot choose itself as its next destination."
            )
            items += check(
                !point.prerequisiteStopIds.contains(point.id) && point.prerequisiteStopIds.all(ids::contains),
                "${point.title}: unlock rules",
                "Unlock requirements must reference other points in this Quest."
            )
        }
    }

    private fun validateRoute(
        qwest: Qwest,
        points: List<QwestStop>,
        items: MutableList<SubmissionChecklistItem>
    ) {
        val starts = points.filter { it.pointType == "start" }
        val midpoints = points.filter { it.pointType == "midpoint" }
        val ends = points.filter { it.pointType == "end" }

        items += check(starts.size == 1, "Start point", "The Quest must contain exactly one Start point.")
        items += check(ends.size == 1, "End point", "The Quest must contain exactly one End point.")
        items += check(midpoints.size <= 25, "Midpoint limit", "A Quest may contain no more than 25 Midpoints.")
        // 27 is one Start plus one End plus 25 Midpoints. Points of any other pointType still
        // count toward this total.
        items += check(
            points.size <= 27,
            "Route size",
            "A Quest may contain no more than 27 total points."
        )
        // first() and last() throw on an empty list, so ordering is checked only when points
        // exist.
        if (points.isNotEmpty()) {
            items += check(points.first().pointType == "start", "Start is first", "The first point must be the Start point.")
            items += check(points.last().pointType == "end", "End is last", "The last point must be the End point.")
        }
        // These items are added only when exactly one Start or End exists. Duplicates produce only
        // the count failures above.
        if (starts.size == 1) items += check(starts.first().isRequired, "Start is required", "The Start point must be required.")
        if (ends.size == 1) items += check(ends.first().isRequired, "End is required", "The End point must be required.")
        // Loop routes may begin and end at the same place. Other route types must not.
        if (qwest.routeType != "loop" && starts.size == 1 && ends.size == 1) {
            items += check(
                !coordinatesMatch(starts.first(), ends.first()),
                "Start and End locations",
                "The Start and End points cannot have identical coordinates."
            )
        }
    }

    private fun validateOpenCollection(
        qwest: Qwest,
        points: List<QwestStop>,
        items: MutableList<SubmissionChecklistItem>
    ) {
        val starts = points.filter { it.pointType == "start" }
        val ends = points.filter { it.pointType == "end" }
        // Only midpoints count as collectable locations.
        val locations = points.filter { it.pointType == "midpoint" }
        items += check(starts.isEmpty(), "No Start point", "An Open Collection cannot contain a Start point.")
        items += check(ends.isEmpty(), "No End point", "An Open Collection cannot contain an End point.")
        items += check(locations.isNotEmpty(), "Locations added", "An Open Collection must contain at least one location.")
        val required = qwest.requiredMidpoints
        items += check(
            required != null,
            "Completion Required",
            "Specify how many locations are required to finish this Collection."
        )
        // The range checks run only when a value is set. For example, required = 3 with 2
        // midpoints fails "available".
        if (required != null) {
            items += check(required >= 1, "Completion Required minimum", "Completion Required must be at least 1 location.")
            items += check(
                required <= locations.size,
                "Completion Required available",
                "Completion Required cannot exceed the number of available locations."
            )
        }
    }

    /**
     * Coordinates match when both the latitude and longitude differences are strictly under
     * 0.000001 degrees. For example, 45.0000005 and 45.0 match.
     */
    private fun coordinatesMatch(first: QwestStop, second: QwestStop): Boolean =
        kotlin.math.abs(first.latitude - second.latitude) < 0.000001 &&
            kotlin.math.abs(first.longitude - second.longitude) < 0.000001

    /**
     * Passed items carry a null errorMessage, so the message is present only on failures.
     */
    private fun check(passed: Boolean, label: String, errorMessage: String) =
        SubmissionChecklistItem(label, passed, if (passed) null else errorMessage)
}
