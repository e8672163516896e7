/*
 * Renders one saved location as an outlined button labelled with its name. The caller owns every
 * MutableState holder and stop object. On a tap, this code passes the location, the target state,
 * all start, midpoint and end field holders and the validation message to applySavedLocation.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import com.caldazo.app.components.WQOutlinedButton
import com.caldazo.app.models.QwestStop
import com.caldazo.app.models.SavedLocation

@Composable
fun LazyItemScope.SavedLocationItem(
    items: List<SavedLocation>,
    index: Int,
    savedLocationTarget: MutableState<SavedLocationTarget>,
    startLatitude: MutableState<String>,
    startLongitude: MutableState<String>,
    startSavedLocationName: MutableState<String>,
    startPoint: QwestStop?,
    startTitle: MutableState<String>,
    startDescription: MutableState<String>,
    midpointLatitude: MutableState<String>,
    midpointLongitude: MutableState<String>,
    midpointSavedLocationName: MutableState<String>,
    midpointBeingEdited: QwestStop?,
    midpointTitle: MutableState<String>,
    midpointDescription: MutableState<String>,
    endLatitude: MutableState<String>,
    endLongitude: MutableState<String>,
    endSavedLocationName: MutableState<String>,
    endPoint: QwestStop?,
    endTitle: MutableState<String>,
    endDescription: MutableState<String>,
    validationMessage: MutableState<String?>
) {
    // List indexing throws IndexOutOfBoundsException when index is outside items, so the caller
    // must supply a valid position.
    val location = items[index]
    // The remembered handler is keyed by the location, the stops and the state holders as objects,
    // so it is rebuilt only when one of them is replaced. Changes to the values inside the holders
    // do not rebuild it.
    val onClick = remember(
        location,
        savedLocationTarget,
        startLatitude,
        startLongitude,
        startSavedLocationName,
        startPoint,
        startTitle,
        startDescription,
        midpointLatitude,
        midpointLongitude,
        midpointSavedLocationName,
        midpointBeingEdited,
        midpointTitle,
        midpointDescription,
        endLatitude,
        endLongitude,
        endSavedLocationName,
        endPoint,
        endTitle,
        endDescription
    ) {
        {
            // The holders themselves are passed, not their values, so applySavedLocation sees the
            // field contents as they are at click time rather than when the lambda was built.
            applySavedLocation(
                location, startPoint, midpointBeingEdited, endPoint, savedLocationTarget,
                startLatitude, startLongitude, startSavedLocationName, startTitle, startDescription,
                midpointLatitude, midpointLongitude, midpointSavedLocationName, midpointTitle,
                midpointDescription, endLatitude, endLongitude, endSavedLocationName, endTitle,
                endDescription, validationMessage
            )
        }
    }
    // The button reuses the same remembered handler across recompositions until one of its keys
    // changes.
    WQOutlinedButton(
        text = location.name,
        onClick = onClick
    )
}
