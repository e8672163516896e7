/*
 * Copies a chosen saved location into whichever route-point form (start, midpoint or end) the open
 * list targets, writing into Compose state holders the caller owns. For the matched form, the
 * coordinates and saved-location name are always overwritten. The title and description are only
 * filled when blank, so text the user typed survives. Afterwards it clears the validation message
 * and closes the list.
 */
package com.caldazo.app.screens

import androidx.compose.runtime.MutableState

import com.caldazo.app.models.QwestStop
import com.caldazo.app.models.SavedLocation

/**
 * The form a chosen saved location fills: "start", "midpoint", "end", or null while no list is open.
 */
typealias SavedLocationTarget = String?

fun applySavedLocation(
    savedLocation: SavedLocation,
    startPoint: QwestStop?,
    midpointBeingEdited: QwestStop?,
    endPoint: QwestStop?,
    savedLocationTarget: MutableState<String?>,
    startLatitude: MutableState<String>,
    startLongitude: MutableState<String>,
    startSavedLocationName: MutableState<String>,
    startTitle: MutableState<String>,
    startDescription: MutableState<String>,
    midpointLatitude: MutableState<String>,
    midpointLongitude: MutableState<String>,
    midpointSavedLocationName: MutableState<String>,
    midpointTitle: MutableState<String>,
    midpointDescription: MutableState<String>,
    endLatitude: MutableState<String>,
    endLongitude: MutableState<String>,
    endSavedLocationName: MutableState<String>,
    endTitle: MutableState<String>,
    endDescription: MutableState<String>,
    validationMessage: MutableState<String?>
) {
    // Prefer the saved location's description, falling back to its notes
    val descriptionValue = savedLocation.description?.trim()?.ifBlank { null }
        ?: savedLocation.notes?.trim()?.ifBlank { null }

    // An unmatched target, including null, changes no field but still reaches the two resets at
    // the bottom.
    when (savedLocationTarget.value) {
        "start" -> {
            // Coordinates go into the text fields through toString, so the form holds them as
            // strings.
            startLatitude.value = savedLocation.latitude.toString()
            startLongitude.value = savedLocation.longitude.toString()
            startSavedLocationName.value = savedLocation.name
            // The title is only seeded for a new point (startPoint null) with an empty title; an
            // existing stop keeps its own title, even a blank one.
            if (startPoint == null && startTitle.value.isBlank()) {
                startTitle.value = savedLocation.name
            }
            // For example, description "  " with notes " Gate code " yields "Gate code"; when both
            // are blank, descriptionValue is null and the field is left alone.
            if (startDescription.value.isBlank() && descriptionValue != null) {
                startDescription.value = descriptionValue
            }
        }

        "midpoint" -> {
            midpointLatitude.value = savedLocation.latitude.toString()
            midpointLongitude.value = savedLocation.longitude.toString()
            midpointSavedLocationName.value = savedLocation.name
            if (midpointBeingEdited == null && midpointTitle.value.isBlank()) {
                midpointTitle.value = savedLocation.name
            }
            if (midpointDescription.value.isBlank() && descriptionValue != null) {
                midpointDescription.value = descriptionValue
            }
        }

        "end" -> {
            endLatitude.value = savedLocation.latitude.toString()
            endLongitude.value = savedLocation.longitude.toString()
            endSavedLocationName.value = savedLocation.name
            if (endPoint == null && endTitle.value.isBlank()) {
                endTitle.value = savedLocation.name
            }
            if (endDescription.value.isBlank() && descriptionValue != null) {
                endDescription.value = descriptionValue
            }
        }
    }

    validationMessage.value = null
    // Setting the target to null closes the list; it runs after the when, so it happens for every
    // target.
    savedLocationTarget.value = null
}
