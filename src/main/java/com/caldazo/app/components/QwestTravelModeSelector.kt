/*
 * Renders a radio-button list of travel modes, each showing a label above its distance-point rate
 * text. The selector holds no state. The caller passes the current value and receives the tapped
 * option's value through onModeSelected, and the selection only moves once the caller passes that
 * new value back. The rate strings are display text only, and no points are computed here.
 */
package com.caldazo.app.components

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * The value field is the key matched against selectedMode, while label and pointRate are only
 * shown to the user.
 */
val qwestTravelModeOptions = listOf(
    QwestTravelModeOption("walking", "Walking", "1 distance point per mile"),
    QwestTravelModeOption("hiking", "Hiking", "1 distance point per mile"),
    QwestTravelModeOption("paddling", "Paddling", "1 distance point per mile"),
    QwestTravelModeOption("cycling", "Cycling", "1 distance point per 3 miles"),
    QwestTravelModeOption("driving", "Driving", "0.1 distance point per mile")
)

@Composable
fun QwestTravelModeSelector(
    selectedMode: String,
    onModeSelected: (String) -> Unit,
    enabled: Boolean = true,
    includeUnspecified: Boolean = false
) {
    // The unspecified entry is placed first so it sits at the top, and + builds a new list,
    // leaving the shared options list unchanged.
    val options = if (includeUnspecified) {
        listOf(
            QwestTravelModeOption(
                value = "unspecified",
                label = "Not selected",
                pointRate = "No distance points until a mode is selected"
            )
        ) + qwestTravelModeOptions
    } else {
        qwestTravelModeOptions
    }

    Column(
        modifier = Modifier.fillMaxWidth(),
        verticalArrangement = Arrangement.spacedBy(4.dp)
    ) {
        Text(
            text = "Travel Mode",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold
        )
        Text(
            text = "Used with route distance to determine maximum Quest Points.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        options.forEach { option ->
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 2.dp),
                verticalAlignment = Alignment.CenterVertically
            ) {
                RadioButton(
                    selected = selectedMode == option.value,
                    onClick = { onModeSelected(option.value) },
                    enabled = enabled
                )
                // Only the RadioButton responds to taps, because the Row and these texts carry no
                // click handler.
                Column {
                    Text(
                        text = option.label,
                        style = MaterialTheme.typography.bodyLarge
                    )
                    Text(
                        text = option.pointRate,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }
            }
        }
    }
}
