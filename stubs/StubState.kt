/*
 * State of the stand-in backend (see StubServer.kt): the records it keeps in memory, loaded from
 * stubs/seed.json by Gson (every field has a default, so a seed may leave any out), and the views
 * that turn them into the JSON the app reads (camelCase unless the app's model names a key).
 */
package com.caldazo.stubs

import com.google.gson.JsonObject
import com.google.gson.annotations.SerializedName
import java.time.Duration
import java.time.Instant
import kotlin.math.atan2
import kotlin.math.cos
import kotlin.math.round
import kotlin.math.sin
import kotlin.math.sqrt

class User(
    var id: Int = 0, var username: String = "", var email: String = "", var password: String = "",
    var accountType: String = "player", var status: String = "active", var canSelfPublish: Boolean = false,
    var systemAdmin: Boolean = false, var agreementVersion: String? = null, var storeCredits: Int = 0,
    var favoriteQwestIds: MutableList<Int> = mutableListOf(), var savedQwests: MutableMap<Int, String> = mutableMapOf(),
)

class Agreement(
    var id: Int = 0, var version: String = "", var title: String = "", @SerializedName("full_text") var fullText: String = "",
    @SerializedName("document_hash") var documentHash: String = "", @SerializedName("effective_at") var effectiveAt: String = "",
)

class Organization(var id: Int = 0, var name: String = "")
class Role(var userId: Int = 0, var organizationId: Int = 0, var role: String = "")

class Badge(
    var id: Int = 0, var slug: String = "", var name: String = "", var description: String = "", var category: String = "activity",
    var iconKey: String = "walking", var artworkUrl: String? = null, var sourceType: String = "system",
    var isPremium: Boolean = false, var active: Boolean = true, var sortOrder: Int = 0,
)

class BetaBadgeTier(var title: String = "", var target: Int = 1, var icon: String = "")

class RewardTemplate(
    var id: Int = 0, var title: String = "", var description: String? = null, var pointValue: Int? = null,
    var inventory: Int? = null, var claimLimit: Int? = null, var active: Boolean = true,
)

class Stop(
    var id: Int = 0, var qwestId: Int = 0, var stopNumber: Int = 0, var pointType: String = "midpoint", var isRequired: Boolean = true,
    var title: String = "", var description: String? = null, var story: String? = null, var choicePrompt: String? = null,
    var nextStopIds: MutableList<Int> = mutableListOf(), var prerequisiteStopIds: MutableList<Int> = mutableListOf(),
    var lockedVisibility: String = "visible_locked", var latitude: Double = 0.0, var longitude: Double = 0.0,
    var radius: Int = 150, var checkInType: String = "gps", var points: Int = 10, var hint: String? = null,
    var rewardOverride: String? = null, var active: Boolean = true, var createdAt: String? = null, var updatedAt: String? = null,
)

class BetaTester(var id: Int = 0, var qwestId: Int = 0, var userId: Int = 0, var username: String? = null, var addedByUserId: Int = 0, var createdAt: String? = null)
class Invitation(var token: String = "", var createdByUserId: Int = 0, var expiresAt: String = "", var revoked: Boolean = false)

class Qwest(
    var id: Int = 0, var title: String = "", var description: String = "", var difficulty: String = "easy", var estimatedMinutes: Int = 0,
    var city: String = "", var stateProvince: String = "", var country: String = "", var imageUrl: String? = null,
    var organizationId: Int? = null, var creatorUserId: Int? = null, var reviewedByUserId: Int? = null,
    var status: String = "draft", var reviewNotes: String? = null, var active: Boolean = false, var archived: Boolean = false,
    var createdAt: String? = null, var updatedAt: String? = null, var submittedAt: String? = null, var reviewedAt: String? = null,
    var contentVersion: Int = 1, var betaInviteVersion: Int = 1, var requiredMidpoints: Int? = null, var allowBtdt: Boolean = false,
    var lifetimeCollection: Boolean = false, var routeType: String = "point_to_point", var travelMode: String = "walking",
    var badgeId: Int? = null, var rewardTemplate: RewardTemplate? = null, var routePoints: MutableList<Stop> = mutableListOf(),
    var betaTesters: MutableList<BetaTester> = mutableListOf(), var invitations: MutableList<Invitation> = mutableListOf(),
) {
    val stops get() = routePoints.filter { it.active }
    val isPublic get() = status == "approved" && active && !archived
}

class Attempt(
    var id: Int = 0, var qwestId: Int = 0, var userId: Int = 0, var status: String = "active",
    var completedStopIds: MutableList<Int> = mutableListOf(), var btdtStopIds: MutableList<Int> = mutableListOf(),
    var rewardClaimed: Boolean = false, var startedAt: String? = null, var completedAt: String? = null,
    var rewardClaimedAt: String? = null, var selectedStopId: Int? = null, var resumed: Boolean = false,
    var isBetaTest: Boolean = false, var pointsResult: JsonObject? = null, var badgeResult: JsonObject? = null,
)

class PointTransaction(
    var id: Int = 0, var userId: Int = 0, var qwestId: Int? = null, var attemptId: Int? = null, var type: String = "earned",
    var wholePoints: Int = 0, var description: String? = null, var createdAt: String? = null,
)

class SavedLocation(
    var id: Int = 0, var userId: Int = 0, var name: String = "", var description: String? = null, var latitude: Double = 0.0,
    var longitude: Double = 0.0, var notes: String? = null, var createdAt: String? = null,
)

class CreditPackage(
    var id: Int = 0, var sku: String = "", var name: String = "", var description: String? = null, var creditAmount: Int = 0,
    var googleProductId: String = "",
)

class Review(
    var id: Int = 0, var score: Int = 0, var verdict: String = "", @SerializedName("target_revision") var targetRevision: Int = 1,
    @SerializedName("rubric_scores") var rubricScores: JsonObject? = null, var findings: MutableList<String> = mutableListOf(),
    @SerializedName("blocking_issues") var blockingIssues: MutableList<String> = mutableListOf(),
    @SerializedName("model_version") var modelVersion: String = "june-stand-in", @SerializedName("created_at") var createdAt: String? = null,
)

class ProposalStop(
    var title: String? = null, var pointType: String? = null, var description: String? = null, var latitude: Double? = null,
    var longitude: Double? = null, var isRequired: Boolean? = null,
)

class Proposal(
    var id: Int = 0, var title: String = "", var description: String = "", var status: String = "pending_review", var revision: Int = 1,
    var city: String? = null, var stateProvince: String? = null, var country: String? = null, var difficulty: String = "easy",
    var estimatedMinutes: Int = 0, var routeType: String = "point_to_point", var travelMode: String = "walking",
    var sourceQwestId: Int? = null, var createdQwestId: Int? = null, var submittedByUserId: Int? = null,
    var stops: MutableList<ProposalStop> = mutableListOf(), var reviews: MutableList<Review> = mutableListOf(),
    var activity: MutableList<JsonObject> = mutableListOf(),
)

class Report(var id: Int = 0, var userId: Int = 0, var qwestId: Int = 0, var category: String = "", var details: String? = null, var priority: String = "normal", var status: String = "open")
class Payment(var id: Int = 0, var userId: Int = 0, var packageId: Int = 0, var purchaseToken: String = "", var attempts: Int = 1)
class Mail(val to: String, val subject: String, val body: String, val code: String? = null)

/** Everything the stand-in knows; reset() replaces it with a fresh copy of the seed. */
class StubState {
    var agreement = Agreement()
    var juneAutoPublish = false
    var organizations = mutableListOf<Organization>()
    var roles = mutableListOf<Role>()
    var users = mutableListOf<User>()
    var badges = mutableListOf<Badge>()
    var betaTesterBadges = mutableListOf<BetaBadgeTier>()
    var reportCategories = mutableListOf<String>()
    var qwests = mutableListOf<Qwest>()
    var attempts = mutableListOf<Attempt>()
    var transactions = mutableListOf<PointTransaction>()
    var savedLocations = mutableListOf<SavedLocation>()
    var creditPackages = mutableListOf<CreditPackage>()
    var proposals = mutableListOf<Proposal>()
    var reports = mutableListOf<Report>()
    var appIssues = mutableListOf<JsonObject>()
    var nextId = 1000
    val tokens = mutableMapOf<String, Int>()
    val agreementTokens = mutableMapOf<String, Int>()
    val verifyTokens = mutableMapOf<String, Int>()
    val resetCodes = mutableMapOf<Int, String>()
    val googlePaid = mutableMapOf<String, String>()
    val payments = mutableMapOf<String, Payment>()
    val mails = mutableListOf<Mail>()

    fun newId() = ++nextId
    fun newToken(prefix: String) = prefix + java.util.UUID.randomUUID().toString().replace("-", "")

    fun findUser(login: String): User? =
        users.find { it.status != "deleted" && (it.username.equals(login.trim(), true) || it.email.equals(login.trim(), true)) }
    fun user(id: Int?) = users.find { it.id == id }
    fun qwest(id: Int): Qwest = qwests.find { it.id == id } ?: throw HttpError(404, "Qwest not found.")
    fun badge(id: Int?) = badges.find { it.id == id }

    fun mail(to: String, subject: String, body: String, code: String? = null) {
        mails += Mail(to, subject, body, code)
        println("[stand-in mail] To: $to | $subject | $body")
    }

    fun issueToken(user: User) = newToken("tok_").also { tokens[it] = user.id }

    fun canPlay(q: Qwest, u: User) =
        q.isPublic || (q.status == "beta_test" && !q.archived && (q.creatorUserId == u.id || q.betaTesters.any { it.userId == u.id }))

    fun userJson(u: User) = obj("id" to u.id, "username" to u.username, "email" to u.email, "accountType" to u.accountType)

    fun favoriteCount(q: Qwest) = users.count { it.status != "deleted" && q.id in it.favoriteQwestIds }

    fun qwestJson(q: Qwest, viewer: User?, withRoute: Boolean = false): JsonObject {
        val stops = q.stops
        val runs = attempts.filter { it.qwestId == q.id }
        val done = runs.filter { it.status == "completed" }
        val minutes = done.mapNotNull { a -> if (a.startedAt == null || a.completedAt == null) null else Duration.between(Instant.parse(a.startedAt), Instant.parse(a.completedAt)).toMinutes() }
        return obj(
            "id" to q.id, "title" to q.title, "description" to q.description, "stops" to stops.size,
            "reward" to q.rewardTemplate?.title, "difficulty" to q.difficulty, "estimatedMinutes" to q.estimatedMinutes,
            "city" to q.city, "stateProvince" to q.stateProvince, "country" to q.country,
            "creatorUsername" to user(q.creatorUserId)?.username, "favoriteCount" to favoriteCount(q),
            "attemptStats" to obj(
                "totalAttempts" to runs.size, "activeAttempts" to runs.count { it.status == "active" },
                "completedAttempts" to done.size, "abandonedAttempts" to runs.count { it.status == "abandoned" },
                "failedAttempts" to runs.count { it.status == "failed" },
                "completionRate" to if (runs.isEmpty()) null else round1(100.0 * done.size / runs.size),
                "averageCompletionMinutes" to if (minutes.isEmpty()) null else minutes.average().toInt(),
            ),
            "isSavedByCurrentUser" to (viewer?.savedQwests?.containsKey(q.id) == true),
            "isFavoritedByCurrentUser" to (viewer?.favoriteQwestIds?.contains(q.id) == true),
            "savedAt" to viewer?.savedQwests?.get(q.id), "active" to q.active, "imageUrl" to q.imageUrl,
            "organizationId" to q.organizationId, "creatorUserId" to q.creatorUserId, "reviewedByUserId" to q.reviewedByUserId,
            "status" to q.status, "reviewNotes" to q.reviewNotes, "isPubliclyAvailable" to q.isPublic,
            "isEditableByCreator" to (q.status in EDITABLE && !q.archived), "createdAt" to q.createdAt, "updatedAt" to q.updatedAt,
            "submittedAt" to q.submittedAt, "reviewedAt" to q.reviewedAt, "contentVersion" to q.contentVersion,
            "betaInviteVersion" to q.betaInviteVersion,
            "canLeaveBetaTest" to (viewer != null && q.creatorUserId != viewer.id && q.betaTesters.any { it.userId == viewer.id }),
            "requiredMidpoints" to q.requiredMidpoints,
            "collectionCompletionPercent" to if (q.routeType != "open_collection" || viewer == null) null else
                runs.filter { it.userId == viewer.id }.maxOfOrNull { 100 * it.completedStopIds.size / maxOf(1, stops.size) },
            "allowBtdt" to q.allowBtdt, "lifetimeCollection" to q.lifetimeCollection, "routeType" to q.routeType,
            "travelMode" to q.travelMode, "badgeId" to q.badgeId, "badge" to badge(q.badgeId),
            "centerLatitude" to stops.takeIf { it.isNotEmpty() }?.map { it.latitude }?.average(),
            "centerLongitude" to stops.takeIf { it.isNotEmpty() }?.map { it.longitude }?.average(),
            "nearestDistanceMiles" to null, "nearestLocation" to null, "nearbyLocationCount" to 0, "nearbyLocations" to null,
            "routePoints" to if (withRoute) q.routePoints else null,
        )
    }

    // ---- play: which stops an attempt may go to next, as each route type plays ----

    fun available(a: Attempt, q: Qwest): List<Stop> {
        if (a.status != "active") return emptyList()
        val done = a.completedStopIds.toSet()
        val open = q.stops.filter { it.id !in done && done.containsAll(it.prerequisiteStopIds) }
        return when (q.routeType) {
            "open_collection" -> open
            "branching" -> {
                val last = q.stops.find { it.id == a.completedStopIds.lastOrNull() }
                if (last == null) open.filter { it.pointType == "start" }.ifEmpty { open.take(1) } else open.filter { it.id in last.nextStopIds }
            }
            else -> q.stops.filter { it.id !in done }.take(1)
        }
    }

    fun locked(a: Attempt, q: Qwest): List<Stop> {
        if (q.routeType != "branching" && q.routeType != "open_collection") return emptyList()
        val done = a.completedStopIds.toSet()
        return q.stops.filter { it.id !in done && !done.containsAll(it.prerequisiteStopIds) && it.lockedVisibility != "hidden" }
    }

    fun current(a: Attempt, q: Qwest): Stop? {
        val open = available(a, q)
        return open.find { it.id == a.selectedStopId } ?: open.singleOrNull()
    }

    fun requiredMidpoints(q: Qwest) = if (q.routeType == "open_collection") q.requiredMidpoints ?: q.stops.size else null

    fun progress(a: Attempt, q: Qwest) = obj(
        "availableStops" to available(a, q), "lockedStops" to locked(a, q),
        "completedMidpoints" to if (q.routeType == "open_collection") a.completedStopIds.size else null,
        "requiredMidpoints" to requiredMidpoints(q),
        "completionAvailable" to (a.status == "active" && requiredMidpoints(q)?.let { a.completedStopIds.size >= it } == true),
    )

    fun attemptJson(a: Attempt): JsonObject {
        val q = qwest(a.qwestId)
        val json = gson.toJsonTree(a).asJsonObject
        json.remove("btdtStopIds")
        return json.with(
            "completedStops" to a.completedStopIds.size, "totalStops" to q.stops.size, "currentStop" to current(a, q),
            "routeType" to q.routeType, "allowBtdt" to q.allowBtdt, "rewardEligible" to !a.isBetaTest,
            "rewardIneligibleReason" to if (a.isBetaTest) "Beta Test plays do not earn rewards." else null,
            "routeStops" to q.stops,
        ).with(progress(a, q))
    }

    fun balance(u: User): JsonObject {
        val mine = transactions.filter { it.userId == u.id }
        val lifetime = mine.filter { it.wholePoints > 0 }.sumOf { it.wholePoints }
        val spent = -mine.filter { it.wholePoints < 0 }.sumOf { it.wholePoints }
        return obj("lifetimeQwestPoints" to lifetime, "availableQwestPoints" to lifetime - spent, "spentQwestPoints" to spent)
    }

    /** Marks a stop done; ends the attempt when its route type says the qwest is complete. */
    fun completeStop(a: Attempt, q: Qwest, stop: Stop, btdt: Boolean): Boolean {
        a.completedStopIds += stop.id
        if (btdt) a.btdtStopIds += stop.id
        a.selectedStopId = null
        val finished = when (q.routeType) {
            "open_collection" -> a.completedStopIds.size >= q.stops.size
            "branching" -> stop.nextStopIds.isEmpty() || stop.pointType == "end" || available(a, q).isEmpty()
            else -> available(a, q).isEmpty()
        }
        if (finished) finish(a, q)
        return finished
    }

    fun finish(a: Attempt, q: Qwest) {
        val u = user(a.userId)!!
        a.status = "completed"
        a.completedAt = now()
        a.selectedStopId = null
        val stops = q.stops
        val earned = stops.filter { it.id in a.completedStopIds && it.id !in a.btdtStopIds }.sumOf { it.points }
        val previous = attempts.filter { it.userId == a.userId && it.qwestId == q.id && it.id != a.id && it.status == "completed" }
        val best = previous.mapNotNull { it.pointsResult?.get("puzzlePointsEarned")?.asInt }.maxOrNull()
        val gain = if (a.isBetaTest) 0 else maxOf(0, earned - (best ?: 0))
        if (gain > 0) transactions += PointTransaction(newId(), u.id, q.id, a.id, "earned", gain, "Completed ${q.title}", now())
        val bal = balance(u)
        a.pointsResult = obj(
            "puzzlePointsEarned" to earned, "puzzlePointsAvailable" to stops.sumOf { it.points },
            "completionPercentage" to round1(100.0 * a.completedStopIds.size / maxOf(1, stops.size)),
            "eligibleStopCount" to stops.size, "routeDistanceMiles" to round1(stops.zipWithNext { x, y -> miles(x.latitude, x.longitude, y.latitude, y.longitude) }.sum()),
            "maximumQwestPoints" to stops.sumOf { it.points }, "eligible" to !a.isBetaTest,
            "ineligibleReason" to if (a.isBetaTest) "Beta Test plays do not earn Qwest Points." else null,
            "previousBestCompletionPercentage" to previous.mapNotNull { it.pointsResult?.get("completionPercentage")?.asDouble }.maxOrNull(),
            "newBest" to (best == null || earned > best), "newBestScore" to (best == null || earned > best),
            "qwestPointImprovement" to gain, "qwestPointsAwarded" to gain,
            "availableQwestPoints" to bal["availableQwestPoints"], "lifetimeQwestPoints" to bal["lifetimeQwestPoints"],
        )
        val badge = badge(q.badgeId)
        a.badgeResult = if (badge == null) obj("eligible" to false, "ineligibleReason" to "This Qwest has no badge.") else {
            val earnedBadge = userBadges(u).find { it["badge"].asJsonObject["id"].asInt == badge.id }
            obj(
                "eligible" to !a.isBetaTest, "awarded" to (!a.isBetaTest && previous.isEmpty()), "alreadyEarnedForQwest" to previous.isNotEmpty(),
                "ineligibleReason" to if (a.isBetaTest) "Beta Test plays do not earn badges." else null, "badge" to badge,
                "distinctQwestCount" to (earnedBadge?.get("distinctQwestCount")?.asInt ?: 0), "level" to (earnedBadge?.get("level")?.asInt ?: 0),
                "romanLevel" to (earnedBadge?.get("romanLevel")?.asString ?: ""), "highestDifficulty" to earnedBadge?.get("highestDifficulty"),
                "difficulty" to q.difficulty, "routeType" to q.routeType,
            )
        }
    }

    /** Badges a user has earned: one per badge, from the completed (non-beta) qwests that carry it. */
    fun userBadges(u: User): List<JsonObject> = badges.mapNotNull { badge ->
        val runs = attempts.filter { it.userId == u.id && it.status == "completed" && !it.isBetaTest }
            .mapNotNull { a -> qwests.find { it.id == a.qwestId && it.badgeId == badge.id }?.let { a to it } }
        if (runs.isEmpty()) return@mapNotNull null
        val level = runs.map { it.second.id }.distinct().size
        obj(
            "badge" to badge, "distinctQwestCount" to level, "level" to level, "romanLevel" to roman(level),
            "highestDifficulty" to runs.map { it.second.difficulty }.maxByOrNull { DIFFICULTIES.indexOf(it) },
            "firstEarnedAt" to runs.mapNotNull { it.first.completedAt }.minOrNull(), "lastEarnedAt" to runs.mapNotNull { it.first.completedAt }.maxOrNull(),
            "routeTypes" to runs.map { it.second.routeType }.distinct(),
            "earnedQwests" to runs.map { (a, q) -> obj("qwestId" to q.id, "attemptId" to a.id, "difficulty" to q.difficulty, "routeType" to q.routeType, "earnedAt" to a.completedAt) },
        )
    }
}

val EDITABLE = setOf("draft", "changes_requested", "rejected", "beta_test")
val DIFFICULTIES = listOf("easy", "moderate", "medium", "hard", "expert")

fun now(): String = Instant.now().toString()
fun round1(v: Double) = round(v * 10) / 10
fun roman(n: Int): String = listOf(10 to "X", 9 to "IX", 5 to "V", 4 to "IV", 1 to "I").fold(n to "") { (left, out), (v, s) ->
    (left % v) to out + s.repeat(left / v)
}.second

/** Great-circle distance in miles. */
fun miles(lat1: Double, lon1: Double, lat2: Double, lon2: Double): Double {
    val radiansPerDegree = Math.toRadians(1.0)
    val a = sin((lat2 - lat1) * radiansPerDegree / 2).let { it * it } + cos(lat1 * radiansPerDegree) * cos(lat2 * radiansPerDegree) * sin((lon2 - lon1) * radiansPerDegree / 2).let { it * it }
    return 3958.7613 * 2 * atan2(sqrt(a), sqrt(1 - a))
}

fun obj(vararg pairs: Pair<String, Any?>): JsonObject = JsonObject().with(*pairs)
fun JsonObject.with(vararg pairs: Pair<String, Any?>): JsonObject = apply {
    pairs.forEach { (k, v) -> add(k, if (v is com.google.gson.JsonElement) v else gson.toJsonTree(v)) }
}
fun JsonObject.with(other: JsonObject): JsonObject = apply { other.entrySet().forEach { (k, v) -> add(k, v) } }
