package com.caldazo.app.components

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.caldazo.app.models.Qwest
import java.util.Locale

/**
 * Shows nothing when the qwest has no attempt stats or a total of zero or less. Otherwise it shows
 * a summary line with the total and any nonzero active, completed and abandoned counts. A second
 * line is added only when there is a completion rate or a positive average time. For example,
 * total 3 with 1 active and 2 completed gives "3 attempts • 1 active • 2 completed".
 */
@Composable
fun QwestAttemptSummary(
    qwest: Qwest,
    modifier: Modifier = Modifier
) {
    // Returning early emits no layout at all, so the caller's modifier, including QwestCard's top
    // padding, takes no space.
    val stats = qwest.attemptStats ?: return
    // A total of zero or less hides the whole block, even if the other counts are positive.
    if (stats.totalAttempts <= 0) return

    val summary = buildList {
        // Only a total of exactly 1 drops the plural: "1 attempt", but "2 attempts".
        add("${stats.totalAttempts} attempt${if (stats.totalAttempts == 1) "" else "s"}")
        if (stats.activeAttempts > 0) add("${stats.activeAttempts} active")
        if (stats.completedAttempts > 0) add("${stats.completedAttempts} completed")
        if (stats.abandonedAttempts > 0) add("${stats.abandonedAttempts} abandoned")
    }
    val details = buildList {
        // The rate goes through formatCompletionRate, so 75.0 gives "75% completion" and 66.666
        // gives "66.7% completion".
        stats.completionRate?.let { add("${it.formatCompletionRate()}% completion") }
        // A null average is skipped, and so is one of zero or less.
        stats.averageCompletionMinutes?.takeIf { it > 0 }?.let { add("Avg. $it min") }
    }

    Column(modifier = modifier) {
        Text(
            text = summary.joinToString(" • "),
            fontWeight = FontWeight.SemiBold,
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )

        // The spacer sits inside this check, so when there are no details the summary line leaves
        // no trailing gap.
        if (details.isNotEmpty()) {
            Spacer(modifier = Modifier.height(3.dp))
            Text(
                text = details.joinToString(" • "),
                style = MaterialTheme.typography.bodySmall,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * A value equal to its truncated Int prints with no decimals, so 80.0 gives "80". Any other value
 * is rounded to one decimal, so 42.25 gives "42.3". Locale.US keeps the decimal separator a dot
 * whatever the device locale is.
 */
private fun Double.formatCompletionRate(): String =
    if (this == toInt().toDouble()) toInt().toString() else String.format(Locale.US, "%.1f", this)

/**
 * The favorite count, favorited flag and saved flag default to the qwest's own fields, and callers
 * may pass other values. The favorite and save controls are interactive only when their callbacks
 * are non-null. Both are disabled while engagementBusy is true. The whole card and the "View
 * Adventure" button call the same onClick.
 */
@Composable
fun QwestCard(
    qwest: Qwest,
    onClick: () -> Unit,
    favoriteCount: Int = qwest.favoriteCount,
    isFavorited: Boolean = qwest.isFavoritedByCurrentUser,
    isSaved: Boolean = qwest.isSavedByCurrentUser,
    engagementBusy: Boolean = false,
    onToggleFavorite: (() -> Unit)? = null,
    onToggleSaved: (() -> Unit)? = null
) {
    // The card's background comes from qwestDifficultyContainerColor, so the tint follows the
    // qwest's difficulty string.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onClick),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(
            containerColor = qwestDifficultyContainerColor(qwest.difficulty)
        ),
        elevation = CardDefaults.cardElevation(defaultElevation = 4.dp)
    ) {
        Column(modifier = Modifier.padding(20.dp)) {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // weight(1f) gives the title the width left over after the right-hand column. A
                // long title is cut with an ellipsis after two lines and does not push the
                // favorite control off the card.
                Text(
                    text = qwest.title,
                    modifier = Modifier.weight(1f),
                    fontSize = 21.sp,
                    fontWeight = FontWeight.Bold,
                    maxLines = 2,
                    overflow = TextOverflow.Ellipsis
                )

                Column(horizontalAlignment = Alignment.End) {
                    // With a toggle callback, the favorite is a button. Without one, the count
                    // appears as plain text, and only when it is above zero.
                    if (onToggleFavorite != null) {
                        TextButton(
                            onClick = onToggleFavorite,
                            enabled = !engagementBusy
                        ) {
                            Text(
                                text = when {
                                    // A positive count takes precedence over the flag: a count of
                                    // 3 shows "3 ♥" even if the current user has not favorited. A
                                    // count of 0 shows a filled heart when favorited, otherwise an
                                    // outline heart.
                                    favoriteCount > 0 -> "$favoriteCount ♥"
                                    isFavorited -> "♥"
                                    else -> "♡"
                                },
                                style = MaterialTheme.typography.labelLarge,
                                fontWeight = FontWeight.Bold,
                                color = qwestDifficultyContentColor(qwest.difficulty)
                            )
                        }
                    } else if (favoriteCount > 0) {
                        Text(
                            text = "$favoriteCount ♥",
                            style = MaterialTheme.typography.labelLarge,
                            fontWeight = FontWeight.Bold,
                            color = qwestDifficultyContentColor(qwest.difficulty)
                        )
                        // This gap between the count text and the difficulty badge exists only in
                        // the plain-text branch.
                        Spacer(modifier = Modifier.height(6.dp))
                    }

                    // The difficulty badge is shown in every case, below any favorite control.
                    DifficultyBadge(difficulty = qwest.difficulty)
                }
            }

            QwestAttemptSummary(
                qwest = qwest,
                modifier = Modifier.padding(top = 6.dp)
            )

            // Blank parts are dropped before joining, so no stray commas appear. For example,
            // "Austin", "" and "US" give "Austin, US". If all three are blank, the location line
            // and its spacer are both skipped.
            val location = listOf(qwest.city, qwest.stateProvince, qwest.country)
                .filter { it.isNotBlank() }
                .joinToString(", ")

            if (location.isNotBlank()) {
                Spacer(modifier = Modifier.height(8.dp))
                Text(
                    text = location,
                    fontWeight = FontWeight.SemiBold,
                    style = MaterialTheme.typography.bodyMedium
                )
            }

            // A null or blank creator name shows nothing. This line has no spacer, so it sits
            // directly under the location or the attempt summary.
            qwest.creatorUsername
                ?.takeIf { it.isNotBlank() }
                ?.let { username ->
                    Text(
                        text = "By $username",
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant
                    )
                }

            // The badge block and its spacer appear only when the qwest has a badge. Its display
            // also receives the difficulty and route type.
            qwest.badge?.let { badge ->
                Spacer(modifier = Modifier.height(10.dp))
                QwestBadgeDisplay(
                    badge = badge,
                    difficulty = qwest.difficulty,
                    routeType = qwest.routeType,
                    modifier = Modifier.fillMaxWidth()
                )
            }

            // A blank description is skipped. A long one is limited to three lines with an
            // ellipsis.
            if (qwest.description.isNotBlank()) {
                Spacer(modifier = Modifier.height(10.dp))
                Text(
                    text = qwest.description,
                    style = MaterialTheme.typography.bodyMedium,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    maxLines = 3,
                    overflow = TextOverflow.Ellipsis
                )
            }

            Spacer(modifier = Modifier.height(16.dp))

            HorizontalDivider()

            Spacer(modifier = Modifier.height(16.dp))

            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.Top
            ) {
                // The estimated time is shown in whole minutes as stored, for example "45 min".
                QwestDetail("Stops", qwest.stops.toString())
                QwestDetail("Time", "${qwest.estimatedMinutes} min")
            }

            Spacer(modifier = Modifier.height(16.dp))

            Surface(
                modifier = Modifier.fillMaxWidth(),
                shape = MaterialTheme.shapes.medium,
                color = MaterialTheme.colorScheme.primaryContainer
            ) {
                Column(modifier = Modifier.padding(14.dp)) {
                    Text(
                        text = "Reward",
                        style = MaterialTheme.typography.labelMedium,
                        color = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                    Spacer(modifier = Modifier.height(3.dp))
                    // A null reward and a blank reward both show the fallback text.
                    Text(
                        text = qwest.reward?.takeIf { it.isNotBlank() } ?: "No reward listed",
                        fontWeight = FontWeight.Bold,
                        color = MaterialTheme.colorScheme.onPrimaryContainer
                    )
                }
            }

            Spacer(modifier = Modifier.height(16.dp))

            // The save button appears only with a callback. Its label follows isSaved, and its
            // trailing spacer is added only with it.
            if (onToggleSaved != null) {
                WQOutlinedButton(
                    text = if (isSaved) "Saved to My List" else "+ My List",
                    onClick = onToggleSaved,
                    enabled = !engagementBusy
                )

                Spacer(modifier = Modifier.height(10.dp))
            }

            // This button calls the same onClick as the card itself.
            WQOutlinedButton(
                text = "View Adventure",
                onClick = onClick
            )
        }
    }
}

/**
 * The pill background is the difficulty content color at 14% alpha, and the text uses the full
 * color. A blank difficulty is labelled "Unrated". Its color is still looked up with the blank
 * string.
 */
@Composable
private fun DifficultyBadge(difficulty: String) {
    Surface(
        shape = MaterialTheme.shapes.extraLarge,
        color = qwestDifficultyContentColor(difficulty).copy(alpha = 0.14f)
    ) {
        Text(
            text = difficulty.ifBlank { "Unrated" },
            modifier = Modifier.padding(horizontal = 12.dp, vertical = 6.dp),
            style = MaterialTheme.typography.labelMedium,
            fontWeight = FontWeight.SemiBold,
            color = qwestDifficultyContentColor(difficulty)
        )
    }
}

/**
 * Shows a small muted label with its bold value two dp below it. QwestCard uses it for the stops
 * and time columns.
 */
@Composable
private fun QwestDetail(
    label: String,
    value: String
) {
    Column {
        Text(
            text = label,
            style = MaterialTheme.typography.labelMedium,
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
        Spacer(modifier = Modifier.height(2.dp))
        Text(
            text = value,
            fontWeight = FontWeight.Bold
        )
    }
}
