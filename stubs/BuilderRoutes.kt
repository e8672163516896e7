/*
 * Stand-in backend (see StubServer.kt): the Qwest builder, Beta testing and the admins' June review
 * queue. "June" grades each proposal; here a few plain rules stand in for that grader (juneReview).
 */
package com.caldazo.stubs

import java.time.Duration
import java.time.Instant

private val ROUTE_TYPES = setOf("point_to_point", "loop", "branching", "open_collection")
private val TRAVEL_MODES = setOf("walking", "hiking", "paddling", "cycling", "driving")
private val DECISIONS = mapOf(
    "approve" to ("approved" to "Proposal approved as an inactive draft."),
    "request_changes" to ("changes_requested" to "Changes requested from the builder."),
    "reject" to ("rejected" to "Proposal rejected."),
)

private fun Call.own(id: Int = id()): Qwest =
    state.qwest(id).takeIf { it.creatorUserId == user.id } ?: throw HttpError(404, "Qwest not found.")

private fun Call.editable(q: Qwest = own()): Qwest =
    q.also { if (it.status !in EDITABLE || it.archived) throw HttpError(409, "Reopen this Qwest before editing it.") }

private fun Call.view(q: Qwest) = state.qwestJson(q, user, withRoute = true)

private fun Call.stop(q: Qwest, i: Int = 1): Stop = q.routePoints.find { it.id == id(i) } ?: throw HttpError(404, "Route point not found.")

private fun invalid(errors: List<String>) { if (errors.isNotEmpty()) throw HttpError(400, errors.first(), details(errors)) }

/** Applies the fields of NewQwestRequest / UpdateQwestRequest. */
private fun Call.applyQwest(q: Qwest) {
    val errors = mutableListOf<String>()
    q.title = str("title").orEmpty().also { if (it.isEmpty()) errors += "A Quest title is required." }
    q.description = str("description").orEmpty()
    q.city = str("city").orEmpty()
    q.stateProvince = str("stateProvince").orEmpty()
    q.country = str("country").orEmpty()
    q.difficulty = str("difficulty")?.takeIf { it.isNotEmpty() } ?: q.difficulty
    q.estimatedMinutes = int("estimatedMinutes")?.takeIf { it >= 0 } ?: 0.also { errors += "Estimated time cannot be negative." }
    q.travelMode = str("travelMode").orEmpty().also { if (it !in TRAVEL_MODES) errors += "Select how players travel this Quest." }
    q.requiredMidpoints = int("requiredMidpoints")?.also { if (it < 1) errors += "Completion Required must be at least 1 location." }
    q.allowBtdt = bool("allowBtdt")
    q.badgeId = int("badgeId")?.also { id -> if (state.badges.none { it.id == id && it.active }) errors += "Choose an available badge." }
    invalid(errors)
    q.updatedAt = now()
}

/** Applies the fields of CreateRoutePointRequest / UpdateRoutePointRequest. */
private fun Call.applyStop(q: Qwest, s: Stop) {
    val errors = mutableListOf<String>()
    s.pointType = str("pointType").orEmpty()
    val allowed = if (q.routeType == "open_collection") setOf("midpoint") else setOf("start", "midpoint", "end")
    if (s.pointType !in allowed) errors += "Point type must be one of ${allowed.joinToString()}."
    if (s.pointType != "midpoint" && q.routePoints.any { it !== s && it.pointType == s.pointType }) errors += "This Quest already has a ${s.pointType.replaceFirstChar { it.uppercase() }} point."
    s.isRequired = bool("isRequired")
    s.title = str("title").orEmpty().also { if (it.isEmpty()) errors += "A point title is required." }
    s.description = str("description")
    s.story = str("story")
    s.hint = str("hint")
    s.latitude = dbl("latitude")?.takeIf { it in -90.0..90.0 } ?: 0.0.also { errors += "Latitude must be between -90 and 90." }
    s.longitude = dbl("longitude")?.takeIf { it in -180.0..180.0 } ?: 0.0.also { errors += "Longitude must be between -180 and 180." }
    s.radius = int("radius")?.takeIf { it > 0 } ?: 0.also { errors += "Radius must be greater than zero." }
    s.points = int("points") ?: 10
    if (s.points !in 1..100) errors += "Puzzle Points must be 1–100."
    invalid(errors)
    s.updatedAt = now()
}

private fun place(q: Qwest, s: Stop, after: Stop? = null) {
    val points = q.routePoints
    val index = when {
        after != null -> points.indexOf(after) + 1
        s.pointType == "start" -> 0
        s.pointType == "midpoint" && points.lastOrNull()?.pointType == "end" -> points.size - 1
        else -> points.size
    }
    points.add(index, s)
    points.forEachIndexed { i, p -> p.stopNumber = i + 1 }
}

/** What a Qwest lacks before it can be submitted or published, by its route type. */
private fun readiness(q: Qwest): List<String> {
    val stops = q.stops
    val problems = mutableListOf<String>()
    fun need(ok: Boolean, message: String) { if (!ok) problems += message }
    need(q.title.isNotBlank(), "A Quest title is required.")
    need(q.description.isNotBlank(), "A description is required.")
    need(q.city.isNotBlank(), "A city or general area is required.")
    need(q.estimatedMinutes > 0, "Estimated time must be greater than zero minutes.")
    need(q.travelMode in TRAVEL_MODES, "Select how players travel this Quest.")
    need(stops.isNotEmpty(), "The Quest has no route points.")
    need(stops.all { it.points in 1..100 }, "Every route point must have 1–100 Puzzle Points.")
    val starts = stops.count { it.pointType == "start" }
    val ends = stops.count { it.pointType == "end" }
    when (q.routeType) {
        "open_collection" -> {
            need(starts == 0 && ends == 0, "An Open Collection cannot contain a Start or End point.")
            need(q.requiredMidpoints?.let { it in 1..stops.size } == true, "Completion Required must be between 1 and the number of locations.")
        }
        "branching" -> {
            need(starts == 1, "A branching Quest must have exactly one Start point.")
            need(stops.any { it.pointType == "end" || (it.pointType != "start" && it.nextStopIds.isEmpty()) }, "Add an End point or a story ending.")
        }
        else -> {
            need(starts == 1 && stops.firstOrNull()?.pointType == "start", "The first point must be the only Start point.")
            need(ends == 1 && stops.lastOrNull()?.pointType == "end", "The last point must be the only End point.")
            need(stops.size <= 27, "A Quest may contain no more than 27 total points.")
        }
    }
    return problems
}

/** The stand-in for June's grading: blocking issues, findings and a score out of 100. */
private fun StubState.juneReview(p: Proposal): Review {
    val blocking = mutableListOf<String>()
    val findings = mutableListOf<String>()
    var content = 50
    var route = 50
    if (p.stops.isEmpty()) blocking += "The Qwest has no stops."
    if (p.stops.any { it.latitude == null || it.longitude == null }) blocking += "A stop has no coordinates."
    if (p.description.length < 40) { content -= 15; findings += "Description is too short." }
    if (p.estimatedMinutes <= 0) { content -= 10; findings += "Estimated time is missing." }
    p.stops.filter { it.description.isNullOrBlank() }.forEach { route -= 3; findings += "Stop \"${it.title}\" has no description." }
    if (p.stops.size < 2) { route -= 10; findings += "Add more than one stop." }
    val score = (content + route).coerceAtLeast(0).let { if (blocking.isEmpty()) it else minOf(it, 50) }
    val verdict = when { blocking.isNotEmpty() -> "reject"; score >= 90 -> "recommend"; else -> "revise" }
    return Review(newId(), score, verdict, p.revision, obj("content" to content, "route" to route), findings, blocking, createdAt = now())
}

private fun Proposal.item() = obj(
    "id" to id, "title" to title, "status" to status, "revision" to revision, "city" to city, "state_province" to stateProvince,
    "country" to country, "latest_score" to reviews.lastOrNull()?.score, "latest_verdict" to reviews.lastOrNull()?.verdict,
    "created_qwest_id" to createdQwestId,
)

private fun Proposal.log(action: String, actor: String, notes: String? = null) {
    activity += obj("action" to action, "actor" to actor, "outcome" to status, "details" to notes?.let { obj("notes" to it) })
}

private fun StubState.publish(q: Qwest, p: Proposal?) {
    q.status = "approved"
    q.active = true
    q.reviewedAt = q.reviewedAt ?: now()
    p?.status = "published"
}

/** A builder's submission enters June's queue; with auto publish a top-graded one goes public at once. */
private fun Call.propose(q: Qwest) {
    val p = state.proposals.find { it.sourceQwestId == q.id }?.apply { revision++ }
        ?: Proposal(state.newId(), sourceQwestId = q.id, submittedByUserId = user.id).also { state.proposals += it }
    p.title = q.title; p.description = q.description; p.city = q.city; p.stateProvince = q.stateProvince; p.country = q.country
    p.difficulty = q.difficulty; p.estimatedMinutes = q.estimatedMinutes; p.routeType = q.routeType; p.travelMode = q.travelMode
    p.stops = q.stops.map { ProposalStop(it.title, it.pointType, it.description, it.latitude, it.longitude, it.isRequired) }.toMutableList()
    p.status = "pending_review"
    val review = state.juneReview(p).also { p.reviews += it }
    p.log("submitted", user.username)
    if (state.juneAutoPublish && review.verdict == "recommend" && review.score >= 90 && review.blockingIssues.isEmpty()) {
        p.createdQwestId = q.id
        state.publish(q, p)
        p.log("auto_published", "June")
    }
}

private fun Call.proposal(): Proposal {
    if (!user.systemAdmin) throw HttpError(403, "System administrator permission required.")
    return state.proposals.find { it.id == id() } ?: throw HttpError(404, "June proposal not found.")
}

private fun Call.juneDetail(p: Proposal): Any {
    val blocking = p.reviews.lastOrNull()?.blockingIssues.orEmpty()
    return obj(
        "proposal" to p.item(),
        "content" to obj("title" to p.title, "description" to p.description, "difficulty" to p.difficulty, "estimatedMinutes" to p.estimatedMinutes,
            "routeType" to p.routeType, "travelMode" to p.travelMode, "city" to p.city, "stateProvince" to p.stateProvince, "country" to p.country,
            "submittedBy" to state.user(p.submittedByUserId)?.username),
        "stops" to p.stops, "reviews" to p.reviews, "activity" to p.activity,
        "can_decide" to (p.status == "pending_review"), "can_approve" to (p.status == "pending_review" && blocking.isEmpty()),
        "can_publish" to (p.status == "approved"),
    )
}

fun Router.builderRoutes() {
    get("api/qwest-builder/qwests/archived") { state.qwests.filter { it.creatorUserId == user.id && it.archived }.map { view(it) } }
    get("api/qwest-builder/qwests") { state.qwests.filter { it.creatorUserId == user.id && !it.archived }.map { view(it) } }
    get("api/qwest-builder/qwests/{}") { view(own()) }
    post("api/qwest-builder/qwests") {
        val q = Qwest(state.newId(), creatorUserId = user.id, createdAt = now())
        q.routeType = str("routeType") ?: "point_to_point"
        invalid(if (q.routeType in ROUTE_TYPES) emptyList() else listOf("Unknown route type."))
        applyQwest(q)
        state.qwests += q
        view(q)
    }
    put("api/qwest-builder/qwests/{}") { editable().also { applyQwest(it); it.contentVersion++ }.let { view(it) } }
    put("api/qwest-builder/qwests/{}/archive") { view(own().apply { archived = true; updatedAt = now() }) }
    put("api/qwest-builder/qwests/{}/restore") { view(own().apply { archived = false; updatedAt = now() }) }
    delete("api/qwest-builder/qwests/{}") {
        val q = own()
        if (q.status == "approved" || state.attempts.any { it.qwestId == q.id }) throw HttpError(409, "This Qwest has been played or published; archive it instead.")
        state.qwests.remove(q)
        state.proposals.filter { it.sourceQwestId == q.id }.forEach { it.status = "withdrawn" }
    }
    post("api/qwest-builder/qwests/{}/points") {
        val q = editable()
        val s = Stop(state.newId(), q.id, createdAt = now())
        applyStop(q, s)
        place(q, s)
        s
    }
    put("api/qwest-builder/qwests/{}/points/{}") { val q = editable(); stop(q).also { applyStop(q, it) } }
    post("api/qwest-builder/qwests/{}/points/{}/clone") {
        val q = editable()
        val from = stop(q)
        val copy = gson.fromJson(gson.toJson(from), Stop::class.java).apply {
            id = state.newId(); pointType = "midpoint"; title = "${from.title} (copy)"; createdAt = now(); nextStopIds = mutableListOf()
        }
        place(q, copy, after = if (from.pointType == "end") q.routePoints.getOrNull(q.routePoints.size - 2) else from)
        copy
    }
    put("api/qwest-builder/qwests/{}/points/{}/move") {
        val q = editable()
        val points = q.routePoints
        val i = points.indexOf(stop(q))
        val j = when (str("direction")) { "up" -> i - 1; "down" -> i + 1; else -> throw HttpError(400, "Direction must be up or down.") }
        if (j !in points.indices) throw HttpError(409, "This point cannot move further ${str("direction")}.")
        points[i] = points[j].also { points[j] = points[i] }
        points.forEachIndexed { n, p -> p.stopNumber = n + 1 }
        points
    }
    put("api/qwest-builder/qwests/{}/points/{}/branching") {
        val q = editable()
        val s = stop(q)
        val ids = q.routePoints.map { it.id }.toSet()
        val next = ints("nextStopIds")
        val prerequisites = ints("prerequisiteStopIds")
        val visibility = str("lockedVisibility") ?: "visible_locked"
        invalid(listOfNotNull(
            "A story point cannot choose itself.".takeIf { s.id in next || s.id in prerequisites },
            "Choices must be points of this Quest.".takeIf { !ids.containsAll(next + prerequisites) },
            "Locked visibility must be visible_locked or hidden.".takeIf { visibility !in setOf("visible_locked", "hidden") },
        ))
        s.apply { choicePrompt = str("choicePrompt"); nextStopIds = next; prerequisiteStopIds = prerequisites; lockedVisibility = visibility; updatedAt = now() }
    }
    delete("api/qwest-builder/qwests/{}/points/{}") {
        val q = editable()
        val s = stop(q)
        q.routePoints.remove(s)
        q.routePoints.forEachIndexed { n, p -> p.stopNumber = n + 1; p.nextStopIds.remove(s.id); p.prerequisiteStopIds.remove(s.id) }
    }
    post("api/qwest-builder/qwests/{}/submit") {
        val q = editable()
        readiness(q).let { if (it.isNotEmpty()) throw HttpError(422, "This Qwest is not ready to submit.", details(it)) }
        q.submittedAt = now()
        if (user.canSelfPublish) {
            q.status = "approved"
            q.reviewNotes = "Your account may self-publish: publish it when you are ready."
            q.reviewedAt = now()
        } else {
            q.status = "submitted"
            propose(q)
        }
        view(q)
    }
    post("api/qwest-builder/qwests/{}/beta-test") {
        val q = editable()
        if (q.stops.isEmpty()) throw HttpError(422, "Add route points before starting a Beta Test.", details(listOf("The Quest has no route points.")))
        q.status = "beta_test"
        view(q)
    }
    post("api/qwests/{}/publish") {
        val q = own()
        if (!user.canSelfPublish && q.status != "approved") throw HttpError(403, "You do not have permission to publish this Qwest.")
        if (q.archived) throw HttpError(409, "Restore this Qwest before publishing it.")
        readiness(q).let { if (it.isNotEmpty()) throw HttpError(422, "This Qwest is not ready to publish.", details(it)) }
        state.publish(q, state.proposals.find { it.sourceQwestId == q.id && it.status == "approved" })
        obj("message" to "${q.title} is now published.", "qwest" to view(q))
    }
    post("api/qwest-builder/qwests/{}/reopen") {
        val q = own()
        if (q.status == "draft") throw HttpError(409, "This Qwest is already open for editing.")
        if (q.status == "submitted") state.proposals.filter { it.sourceQwestId == q.id }.forEach { it.status = "withdrawn" }
        q.status = "draft"
        q.active = false
        q.contentVersion++
        view(q)
    }

    get("api/qwest-builder/qwests/{}/beta-testers") { own().betaTesters }
    post("api/qwest-builder/qwests/{}/beta-testers") {
        val q = own()
        val name = text("username", "Tester username")
        val tester = state.users.find { it.status == "active" && it.username.equals(name, true) } ?: throw HttpError(404, "No player is named $name.")
        if (tester.id == user.id) throw HttpError(400, "You already test your own Qwest.")
        q.betaTesters.find { it.userId == tester.id }
            ?: BetaTester(state.newId(), q.id, tester.id, tester.username, user.id, now()).also { q.betaTesters += it }
    }
    delete("api/qwest-builder/qwests/{}/beta-testers/{}") {
        if (!own().betaTesters.removeIf { it.userId == id(1) }) throw HttpError(404, "That player is not a tester of this Qwest.")
    }
    post("api/qwest-builder/qwests/{}/beta-invitation") {
        val q = own()
        if (q.status != "beta_test") throw HttpError(409, "Move this Qwest to Beta Test before inviting testers.")
        val token = state.newToken("").take(20)
        q.invitations += Invitation(token, user.id, Instant.now().plus(Duration.ofDays(30)).toString())
        obj("token" to token, "inviteUrl" to "caldazo://beta-invite/$token", "creatorEmail" to user.email, "expiresInDays" to 30)
    }
    delete("api/qwest-builder/qwests/{}/beta-invitation") {
        own().apply { invitations.forEach { it.revoked = true }; betaInviteVersion++ }
        Unit
    }
    get("api/beta-test/qwests") {
        state.qwests.filter { q -> q.status == "beta_test" && !q.archived && q.betaTesters.any { it.userId == user.id } }.map { state.qwestJson(it, user) }
    }
    get("api/beta-test/stats") {
        val completedBetaTests = state.attempts.filter { it.userId == user.id && it.isBetaTest && it.status == "completed" }.map { it.qwestId }.distinct().size
        obj("completedBetaTests" to completedBetaTests, "badges" to state.betaTesterBadges.map {
            obj("title" to it.title, "target" to it.target, "icon" to it.icon, "unlocked" to (completedBetaTests >= it.target))
        })
    }
    post("api/beta-test/invitations/redeem") {
        val token = text("token", "Invitation")
        val q = state.qwests.find { q -> q.invitations.any { it.token == token && !it.revoked && Instant.parse(it.expiresAt).isAfter(Instant.now()) } }
            ?: throw HttpError(404, "This Beta invitation is no longer valid.")
        if (q.status != "beta_test" || q.archived) throw HttpError(409, "This Qwest is no longer in Beta Test.")
        if (q.creatorUserId != user.id && q.betaTesters.none { it.userId == user.id }) {
            q.betaTesters += BetaTester(state.newId(), q.id, user.id, user.username, q.invitations.first { it.token == token }.createdByUserId, now())
        }
        state.qwestJson(q, user)
    }
    delete("api/beta-test/qwests/{}") {
        if (!state.qwest(id()).betaTesters.removeIf { it.userId == user.id }) throw HttpError(404, "You are not testing this Qwest.")
    }

    get("api/admin/mobile/june-qwests") {
        if (!user.systemAdmin) throw HttpError(403, "System administrator permission required.")
        val page = query["page"]?.toIntOrNull()?.coerceAtLeast(1) ?: 1
        val matching = state.proposals.filter { p -> query["status"].let { it.isNullOrEmpty() || it == p.status } }.sortedByDescending { it.id }
        obj("items" to matching.drop((page - 1) * 10).take(10).map { it.item() }, "page" to page,
            "pages" to maxOf(1, (matching.size + 9) / 10), "total" to matching.size)
    }
    get("api/admin/mobile/june-qwests/{}") { juneDetail(proposal()) }
    post("api/admin/mobile/june-qwests/{}/decision") {
        val p = proposal()
        val action = str("action").orEmpty()
        val (outcome, message) = DECISIONS[action] ?: throw HttpError(422, "Unknown decision $action.")
        val notes = str("notes").orEmpty()
        if (notes.isEmpty() || notes.length > 2000) throw HttpError(422, "Notes are required (2000 characters at most).")
        if (p.status != "pending_review") throw HttpError(409, "This proposal is not awaiting a decision.")
        if (action == "approve" && p.reviews.lastOrNull()?.blockingIssues.orEmpty().isNotEmpty()) throw HttpError(422, "June validation rejected this conversion.")
        val source = p.sourceQwestId?.let { state.qwests.find { q -> q.id == it } }
        val q = source ?: if (action != "approve") null else Qwest(
            state.newId(), p.title, p.description, p.difficulty, p.estimatedMinutes, p.city.orEmpty(), p.stateProvince.orEmpty(), p.country.orEmpty(),
            createdAt = now(), routeType = p.routeType, travelMode = p.travelMode,
        ).also { n ->
            p.stops.forEach { s -> place(n, Stop(state.newId(), n.id, 0, s.pointType ?: "midpoint", s.isRequired ?: true, s.title.orEmpty(), s.description, null,
                latitude = s.latitude!!, longitude = s.longitude!!, createdAt = now())) }
            state.qwests += n
        }
        q?.apply { status = outcome; active = false; reviewNotes = notes; reviewedByUserId = user.id; reviewedAt = now() }
        p.status = outcome
        if (action == "approve") p.createdQwestId = q?.id
        p.log(action, user.username, notes)
        obj("message" to message, "status" to outcome, "created_qwest_id" to p.createdQwestId, "published" to false)
    }
    post("api/admin/mobile/june-qwests/{}/publish") {
        val p = proposal()
        val q = p.createdQwestId?.let { id -> state.qwests.find { it.id == id } }
        if (p.status != "approved" || q == null) throw HttpError(409, "Only an approved proposal can be published.")
        state.publish(q, p)
        p.log("publish", user.username)
        obj("message" to "${q.title} is now public.", "status" to p.status, "created_qwest_id" to q.id, "published" to true)
    }
}
