/*
 * Stand-in backend (see StubServer.kt): finding, saving and playing qwests, rewards and reports.
 */
package com.caldazo.stubs

import java.time.LocalDate
import java.time.LocalTime

private fun Call.playable(id: Int): Qwest {
    val q = state.qwest(id)
    if (!state.canPlay(q, user)) throw HttpError(403, "This Qwest is not available to play.")
    return q
}

private fun Call.attempt(): Pair<Attempt, Qwest> {
    val a = state.attempts.find { it.id == id() && it.userId == user.id } ?: throw HttpError(404, "Attempt not found.")
    return a to state.qwest(a.qwestId)
}

private fun Call.activeAttempt(): Pair<Attempt, Qwest> =
    attempt().also { if (it.first.status != "active") throw HttpError(409, "This qwest attempt is not active.") }

private fun Call.newAttempt(q: Qwest): Attempt {
    val a = Attempt(state.newId(), q.id, user.id, startedAt = now(), isBetaTest = !q.isPublic)
    state.attempts += a
    return a
}

private fun Call.engagement(q: Qwest, message: String?) = obj(
    "qwestId" to q.id, "isSavedByCurrentUser" to user.savedQwests.containsKey(q.id),
    "isFavoritedByCurrentUser" to (q.id in user.favoriteQwestIds), "favoriteCount" to state.favoriteCount(q), "message" to message,
)

private fun Call.engage(adding: Boolean, change: (Qwest) -> Unit, message: String): Any {
    val q = state.qwest(id())
    if (adding && !q.isPublic) throw HttpError(403, "This Qwest is not publicly available.")
    change(q)
    return engagement(q, message)
}

fun Router.playRoutes() {
    get("api/quests") { state.qwests.filter { it.isPublic }.map { state.qwestJson(it, viewer) } }
    get("api/qwests/nearby") {
        val lat = query["lat"]?.toDoubleOrNull() ?: throw HttpError(400, "lat is required.")
        val lon = query["lon"]?.toDoubleOrNull() ?: throw HttpError(400, "lon is required.")
        val radius = query["radiusMiles"]?.toIntOrNull()?.takeIf { it > 0 } ?: throw HttpError(400, "radiusMiles must be a positive whole number.")
        state.qwests.filter { it.isPublic }.mapNotNull { q ->
            val near = q.stops.map { it to miles(lat, lon, it.latitude, it.longitude) }.filter { it.second <= radius }.sortedBy { it.second }
                .map { (s, d) ->
                    obj("id" to s.id, "title" to s.title, "description" to s.description, "latitude" to s.latitude, "longitude" to s.longitude,
                        "radius" to s.radius, "allowBtdt" to q.allowBtdt, "distanceMiles" to Math.round(d * 100) / 100.0)
                }
            if (near.isEmpty()) null else state.qwestJson(q, viewer).with(
                "nearestDistanceMiles" to near[0]["distanceMiles"], "nearestLocation" to near[0],
                "nearbyLocationCount" to near.size, "nearbyLocations" to near,
            )
        }.sortedBy { it["nearestDistanceMiles"].asDouble }
    }
    get("api/my-qwests") {
        state.attempts.filter { it.userId == user.id && it.status != "abandoned" }.sortedByDescending { it.id }.map { a ->
            val q = state.qwest(a.qwestId)
            obj("attempt" to state.attemptJson(a), "qwest" to state.qwestJson(q, user), "totalStops" to q.stops.size, "currentStop" to state.current(a, q))
        }
    }
    get("api/my-list") {
        val u = user
        obj("qwests" to u.savedQwests.entries.sortedByDescending { it.value }.mapNotNull { e -> state.qwests.find { it.id == e.key }?.let { state.qwestJson(it, u) } })
    }
    get("api/qwests/engagement") { obj("savedQwestIds" to user.savedQwests.keys.sorted(), "favoritedQwestIds" to user.favoriteQwestIds.sorted()) }
    get("api/qwests/{}/engagement") { engagement(state.qwest(id()), null) }
    put("api/qwests/{}/favorite") { engage(true, { if (it.id !in user.favoriteQwestIds) user.favoriteQwestIds += it.id }, "Added to favorites.") }
    delete("api/qwests/{}/favorite") { engage(false, { user.favoriteQwestIds.remove(it.id) }, "Removed from favorites.") }
    put("api/qwests/{}/saved") { engage(true, { user.savedQwests.getOrPut(it.id) { now() } }, "Saved to My List.") }
    delete("api/qwests/{}/saved") { engage(false, { user.savedQwests.remove(it.id) }, "Removed from My List.") }
    get("api/my-locations") { state.savedLocations.filter { it.userId == user.id } }

    get("api/qwests/{}/stops") { playable(id()).stops }
    post("api/qwests/{}/start") {
        val q = playable(id())
        val running = state.attempts.find { it.userId == user.id && it.qwestId == q.id && it.status == "active" }
        state.attemptJson(running?.apply { resumed = true } ?: newAttempt(q))
    }
    post("api/qwests/{}/restart") {
        val q = playable(id())
        state.attempts.filter { it.userId == user.id && it.qwestId == q.id && it.status == "active" }.forEach { it.status = "abandoned" }
        state.attemptJson(newAttempt(q))
    }
    get("api/attempts/{}") { state.attemptJson(attempt().first) }
    post("api/attempts/{}/select-stop") {
        val (a, q) = activeAttempt()
        val stopId = int("stopId")
        if (state.available(a, q).none { it.id == stopId }) throw HttpError(409, "That destination is not available yet.")
        a.selectedStopId = stopId
        state.attemptJson(a)
    }
    delete("api/attempts/{}/selected-stop") {
        val (a, _) = activeAttempt()
        a.selectedStopId = null
        state.attemptJson(a)
    }
    post("api/attempts/{}/checkin") {
        val (a, q) = activeAttempt()
        val lat = dbl("latitude") ?: throw HttpError(400, "latitude is required.")
        val lon = dbl("longitude") ?: throw HttpError(400, "longitude is required.")
        val feetTo = { s: Stop -> miles(lat, lon, s.latitude, s.longitude) * 5280 }
        val stop = state.current(a, q) ?: state.available(a, q).minByOrNull(feetTo) ?: throw HttpError(409, "There is no destination to check in at.")
        val distance = round1(feetTo(stop))
        val near = distance <= stop.radius
        val finished = near && state.completeStop(a, q, stop, btdt = false)
        obj(
            "message" to when {
                !near -> "You are ${distance.toInt()} ft from ${stop.title}. Get within ${stop.radius} ft to check in."
                finished -> "Checked in at ${stop.title}. Qwest complete!"
                else -> "Checked in at ${stop.title}!"
            },
            "success" to near, "distanceFeet" to distance, "allowedRadiusFeet" to stop.radius,
            "completedStop" to if (near) stop else null, "nextStop" to state.current(a, q), "qwestCompleted" to finished,
            "attempt" to state.attemptJson(a),
        ).with(state.progress(a, q))
    }
    post("api/attempts/{}/btdt") {
        val (a, q) = activeAttempt()
        if (!q.allowBtdt) throw HttpError(403, "This Qwest does not accept Been There Done That visits.")
        val stop = state.available(a, q).find { it.id == int("stopId") } ?: throw HttpError(409, "That stop is not available yet.")
        val date = runCatching { LocalDate.parse(text("visitedOn", "Visit date")) }.getOrNull()
        if (date == null || date.isAfter(LocalDate.now())) throw HttpError(400, "Enter a past visit date as YYYY-MM-DD.")
        val time = str("visitedTime")?.takeIf { it.isNotEmpty() }
        if (time != null && runCatching { LocalTime.parse(time) }.isFailure) throw HttpError(400, "Enter the visit time as HH:MM.")
        val finished = state.completeStop(a, q, stop, btdt = true)
        obj(
            "message" to "Recorded your earlier visit to ${stop.title}.", "success" to true, "qwestCompleted" to finished,
            "completedStop" to stop, "completionMethod" to "btdt", "visitedOn" to date.toString(), "visitedTime" to time,
            "recordedAt" to now(), "attempt" to state.attemptJson(a), "routeType" to q.routeType, "routeStops" to q.stops,
            "completedStopIds" to a.completedStopIds,
        ).with(state.progress(a, q))
    }
    post("api/attempts/{}/finish") {
        val (a, q) = activeAttempt()
        if (q.routeType != "open_collection") throw HttpError(409, "Only an Open Collection can be finished early.")
        val missing = state.requiredMidpoints(q)!! - a.completedStopIds.size
        if (missing > 0) throw HttpError(409, "Collect $missing more location${if (missing == 1) "" else "s"} to finish.")
        state.finish(a, q)
        state.attemptJson(a)
    }
    post("api/attempts/{}/claim-reward") {
        val (a, q) = attempt()
        val reward = q.rewardTemplate?.takeIf { it.active } ?: throw HttpError(404, "This Qwest has no reward.")
        if (a.status != "completed") throw HttpError(409, "Finish this Qwest before claiming its reward.")
        if (a.isBetaTest) throw HttpError(409, "Beta Test plays do not earn rewards.")
        if (!a.rewardClaimed) {
            val claims = state.attempts.count { it.userId == user.id && it.rewardClaimed && state.qwest(it.qwestId).rewardTemplate?.id == reward.id }
            if (reward.claimLimit?.let { claims >= it } == true) throw HttpError(409, "You reached the claim limit for this reward.")
            if (reward.inventory?.let { it <= 0 } == true) throw HttpError(409, "This reward is out of stock.")
            reward.inventory = reward.inventory?.minus(1)
            a.rewardClaimed = true
            a.rewardClaimedAt = now()
            return@post obj("message" to "Reward claimed: ${reward.title}.", "attempt" to state.attemptJson(a), "reward" to reward, "alreadyClaimed" to false)
        }
        obj("message" to "You already claimed this reward.", "attempt" to state.attemptJson(a), "reward" to reward, "alreadyClaimed" to true)
    }
    get("api/rewards") {
        state.attempts.filter { it.userId == user.id && it.status == "completed" && !it.isBetaTest }.mapNotNull { a ->
            val q = state.qwest(a.qwestId)
            q.rewardTemplate?.let {
                obj("attemptId" to a.id, "qwestId" to q.id, "qwestTitle" to q.title, "reward" to it, "claimed" to a.rewardClaimed,
                    "claimedAt" to a.rewardClaimedAt, "completedAt" to a.completedAt)
            }
        }
    }
    post("api/qwests/{}/reports") {
        val q = state.qwest(id())
        if (!state.canPlay(q, user)) throw HttpError(404, "This Qwest is no longer available.")
        if (q.creatorUserId == user.id) throw HttpError(403, "You cannot report your own Qwest.")
        val category = text("category", "Category")
        if (category !in state.reportCategories) throw HttpError(400, "Unknown report category.")
        if (state.reports.any { it.userId == user.id && it.qwestId == q.id && it.status != "resolved" }) {
            throw HttpError(409, "You already have an unresolved report for this Qwest.")
        }
        val priority = when (category) { "unsafe_location" -> "high"; "offensive_content", "spam_scam" -> "medium"; else -> "normal" }
        val r = Report(state.newId(), user.id, q.id, category, str("details"), priority)
        state.reports += r
        obj("id" to r.id, "qwestId" to q.id, "category" to category, "priority" to priority, "status" to r.status,
            "message" to "Thank you. Our team will review this Qwest.")
    }
}
