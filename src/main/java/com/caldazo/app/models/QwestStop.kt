/*
 * Describes one stop of a qwest, holding its location and radius, points, texts, and the ids of
 * the stops that follow it or must come first.
 */
package com.caldazo.app.models

/**
 * Unless given, a stop is a required midpoint with no linked stops.
 */
data class QwestStop(
    val id: Int,
    val qwestId: Int,
    val stopNumber: Int,
    val pointType: String = "midpoint",
    val isRequired: Boolean = true,
    val title: String,
    val description: String?,
    val story: String?,
    val choicePrompt: String? = null,
    val nextStopIds: List<Int> = emptyList(),
    val prerequisiteStopIds: List<Int> = emptyList(),
    val lockedVisibility: String = "visible_locked",
    val latitude: Double,
    val longitude: Double,
    val radius: Int,
    val checkInType: String,
    val points: Int,
    val hint: String?,
    val rewardOverride: String?,
    val active: Boolean,
    val createdAt: String? = null,
    val updatedAt: String? = null
)
