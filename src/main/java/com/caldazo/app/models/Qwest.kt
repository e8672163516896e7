/*
 * Holds one qwest as an immutable value that combines its listing details, review state, per-user
 * saved and favorite flags, collection settings and route or nearby-location data, with most
 * fields defaulted so partial data can build it.
 */
package com.caldazo.app.models

/**
 * The ten fields without defaults must always be passed, even the nullable reward and imageUrl.
 * isPubliclyAvailable defaults to the active value given in the same call, so active = false
 * yields false. Calling copy(active = true) keeps the old isPubliclyAvailable, because copy reuses
 * current values as its defaults.
 */
data class Qwest(
    val id: Int,
    val title: String,
    val description: String,
    val stops: Int,
    val reward: String?,
    val difficulty: String,
    val estimatedMinutes: Int,
    val city: String,
    val stateProvince: String = "",
    val country: String = "",
    val creatorUsername: String? = null,
    val favoriteCount: Int = 0,
    val attemptStats: QwestAttemptStats? = null,
    val isSavedByCurrentUser: Boolean = false,
    val isFavoritedByCurrentUser: Boolean = false,
    val savedAt: String? = null,
    val active: Boolean,
    val imageUrl: String?,
    val organizationId: Int? = null,
    val creatorUserId: Int? = null,
    val reviewedByUserId: Int? = null,
    val status: String = "approved",
    val reviewNotes: String? = null,
    val isPubliclyAvailable: Boolean = active,
    val isEditableByCreator: Boolean = false,
    val createdAt: String? = null,
    val updatedAt: String? = null,
    val submittedAt: String? = null,
    val reviewedAt: String? = null,
    val contentVersion: Int = 1,
    val betaInviteVersion: Int = 1,
    val canLeaveBetaTest: Boolean = false,
    val requiredMidpoints: Int? = null,
    val collectionCompletionPercent: Int? = null,
    val allowBtdt: Boolean = false,
    val lifetimeCollection: Boolean = false,
    val routeType: String = "point_to_point",
    val travelMode: String = "unspecified",
    val badgeId: Int? = null,
    val badge: BadgeDefinition? = null,
    val centerLatitude: Double? = null,
    val centerLongitude: Double? = null,
    val nearestDistanceMiles: Double? = null,
    val nearestLocation: NearbyQwestLocation? = null,
    val nearbyLocationCount: Int = 0,
    val nearbyLocations: List<NearbyQwestLocation>? = null,
    val routePoints: List<QwestStop>? = null
)
