/*
 * Draws quest badges with Compose in three forms: a bordered summary card, a circular medallion
 * with corner markers, and an optional-badge picker. The difficulty string picks one accent color,
 * which is reused for borders, tints and markers. The route type string maps to a one-character
 * marker. The center artwork loads a remote image through Coil when the definition has a non-blank
 * artworkUrl; otherwise, or when loading does not succeed, it shows a text glyph chosen from
 * iconKey. The picker keeps only its menu-open flag, while the chosen badge id stays with the
 * caller and comes back through onBadgeSelected, where null means no badge.
 */
package com.caldazo.app.components

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import coil.compose.AsyncImagePainter
import coil.compose.SubcomposeAsyncImage
import coil.compose.SubcomposeAsyncImageContent
import com.caldazo.app.models.BadgeDefinition

/**
 * Lays out a row of medallion, text column and marker column; compact narrows the border from 3 to
 * 2dp, the padding from 12 to 8dp, the medallion from 54 to 38dp and the artwork from 38 to 26dp,
 * and hides the description.
 */
@Composable
fun QwestBadgeDisplay(
    badge: BadgeDefinition,
    difficulty: String,
    routeType: String,
    modifier: Modifier = Modifier,
    romanLevel: String? = null,
    compact: Boolean = false,
) {
    // One color feeds the outer border, the medallion fill at 16% alpha, the medallion ring and
    // the route marker, so all of them follow the same difficulty.
    val color = badgeDifficultyColor(difficulty)
    Surface(
        modifier = modifier,
        shape = MaterialTheme.shapes.medium,
        color = MaterialTheme.colorScheme.surfaceVariant,
        border = BorderStroke(if (compact) 2.dp else 3.dp, color),
    ) {
        Row(
            modifier = Modifier.padding(if (compact) 8.dp else 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Surface(
                modifier = Modifier.size(if (compact) 38.dp else 54.dp),
                shape = CircleShape,
                color = color.copy(alpha = 0.16f),
                border = BorderStroke(1.dp, color),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    QwestBadgeCenterArtwork(
                        definition = badge,
                        size = if (compact) 26.dp else 38.dp,
                    )
                }
            }
            Spacer(Modifier.width(10.dp))
            // Capping the text column at 180dp makes long names ellipsize instead of pushing the
            // marker column out of the row.
            Column(modifier = Modifier.widthIn(max = 180.dp)) {
                Text(
                    text = badge.name,
                    style = if (compact) MaterialTheme.typography.labelLarge else MaterialTheme.typography.titleMedium,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // The description appears only in full mode and only when it has non-whitespace
                // text, so a blank description adds no empty line.
                if (!compact && badge.description.isNotBlank()) {
                    Text(
                        text = badge.description,
                        style = MaterialTheme.typography.bodySmall,
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        maxLines = 2,
                        overflow = TextOverflow.Ellipsis,
                    )
                }
            }
            Spacer(Modifier.width(8.dp))
            Column(horizontalAlignment = Alignment.End) {
                Text(
                    text = routeTypeMarker(routeType),
                    style = MaterialTheme.typography.titleMedium,
                    color = color,
                    fontWeight = FontWeight.Bold,
                )
                // A null or blank level draws nothing, so the marker column then holds only the
                // route symbol.
                if (!romanLevel.isNullOrBlank()) {
                    Text(
                        text = romanLevel,
                        style = MaterialTheme.typography.labelLarge,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
        }
    }
}

/**
 * Every inner part scales from size; for the default 54dp the padding is 9.18dp, the artwork 27dp,
 * the route chip 16.2dp with 8.64sp text, and the level text 7.02sp.
 */
@Composable
fun QwestBadgeArtwork(
    badge: BadgeDefinition,
    difficulty: String,
    routeType: String?,
    romanLevel: String?,
    modifier: Modifier = Modifier,
    size: Dp = 54.dp,
) {
    val color = badgeDifficultyColor(difficulty)
    Box(modifier = modifier.size(size), contentAlignment = Alignment.Center) {
        Surface(
            modifier = Modifier.size(size),
            shape = CircleShape,
            color = MaterialTheme.colorScheme.surface,
            border = BorderStroke(4.dp, color),
        ) {
            // Padding of 17% on each side leaves 66% of the width inside the ring, and the 50%
            // artwork fits within it.
            Box(modifier = Modifier.padding(size * 0.17f), contentAlignment = Alignment.Center) {
                QwestBadgeCenterArtwork(definition = badge, size = size * 0.50f)
            }
        }
        // The chip is declared after the main circle, so it draws on top of it in the Box and
        // overlaps the ring at the bottom-right corner.
        if (!routeType.isNullOrBlank()) {
            Surface(
                modifier = Modifier.align(Alignment.BottomEnd).size(size * 0.30f),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, color.copy(alpha = 0.55f)),
            ) {
                Box(contentAlignment = Alignment.Center) {
                    Text(
                        text = routeTypeMarker(routeType),
                        color = color,
                        fontSize = (size.value * 0.16f).sp,
                        fontWeight = FontWeight.Black,
                    )
                }
            }
        }
        // The level pill sits at the top center and takes its size from the padded text, not from
        // size.
        if (!romanLevel.isNullOrBlank()) {
            Surface(
                modifier = Modifier.align(Alignment.TopCenter),
                shape = CircleShape,
                color = MaterialTheme.colorScheme.surface,
                border = BorderStroke(1.dp, color.copy(alpha = 0.55f)),
            ) {
                Text(
                    text = romanLevel,
                    modifier = Modifier.padding(horizontal = 5.dp, vertical = 1.dp),
                    fontSize = (size.value * 0.13f).sp,
                    fontWeight = FontWeight.Black,
                )
            }
        }
    }
}

/**
 * Shared by both public badge views; with a usable URL, the image, spinner or fallback all stay
 * inside a box of the given size.
 */
@Composable
private fun QwestBadgeCenterArtwork(
    definition: BadgeDefinition,
    size: Dp,
) {
    val artworkUrl = definition.artworkUrl
    // With no URL no image request is made, and the glyph is shown at once.
    if (artworkUrl.isNullOrBlank()) {
        BadgeIconFallback(definition = definition, size = size)
        return
    }
    SubcomposeAsyncImage(
        model = artworkUrl,
        contentDescription = definition.name,
        modifier = Modifier.size(size),
        contentScale = ContentScale.Fit,
    ) {
        // Success draws the fetched image and Loading shows a spinner at 42% of size; every other
        // state, including errors, falls back to the glyph.
        when (painter.state) {
            is AsyncImagePainter.State.Success -> SubcomposeAsyncImageContent()
            is AsyncImagePainter.State.Loading -> CircularProgressIndicator(
                modifier = Modifier.size(size * 0.42f),
                strokeWidth = 2.dp,
            )
            else -> BadgeIconFallback(definition = definition, size = size)
        }
    }
}

/**
 * Draws the glyph at 62% of size; builder-created badges get one fixed color and system badges
 * another.
 */
@Composable
private fun BadgeIconFallback(
    definition: BadgeDefinition,
    size: Dp,
) {
    Text(
        text = badgeIcon(definition.iconKey),
        color = if (isBuilderCreatedBadge(definition)) Color(0xFFD4A017) else Color(0xFF2E5E3E),
        fontSize = (size.value * 0.62f).sp,
        fontWeight = FontWeight.Bold,
    )
}

@Composable
fun QwestBadgeSelector(
    badges: List<BadgeDefinition>,
    selectedBadgeId: Int?,
    difficulty: String,
    routeType: String,
    onBadgeSelected: (Int?) -> Unit,
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
) {
    // Held per selector instance; the button and the preview card open it, and dismissing or
    // picking any item closes it.
    var expanded by remember { mutableStateOf(false) }
    // Resolved on each recomposition; a null id, or one missing from badges, gives no preview and
    // the "Select" label, and if ids repeat the first match wins.
    val selected = badges.firstOrNull { it.id == selectedBadgeId }
    Column(modifier = modifier.fillMaxWidth()) {
        Text(
            text = "Quest Badge (Optional)",
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
        )
        Text(
            text = "Choose a badge for this Quest, or leave it without a badge.",
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
        )
        Box(modifier = Modifier.fillMaxWidth(), contentAlignment = Alignment.TopStart) {
            TextButton(
                onClick = { expanded = true },
                enabled = enabled,
                modifier = Modifier.fillMaxWidth(),
            ) {
                Text(if (selected == null) "Select Badge Type" else "Change Badge Type")
            }
            // "Select Later" reports null so the caller can clear an earlier choice; each badge
            // item then reports its own id.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                DropdownMenuItem(
                    text = { Text("Select Later") },
                    onClick = {
                        onBadgeSelected(null)
                        expanded = false
                    },
                )
                badges.forEach { badge ->
                    DropdownMenuItem(
                        text = { Text("${badgeIcon(badge.iconKey)}  ${badge.name}") },
                        onClick = {
                            onBadgeSelected(badge.id)
                            expanded = false
                        },
                    )
                }
            }
        }
        // The preview uses the compact card without a level, and tapping it reopens the menu only
        // while enabled is true.
        selected?.let { badge ->
            QwestBadgeDisplay(
                badge = badge,
                difficulty = difficulty,
                routeType = routeType,
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable(enabled = enabled) { expanded = true },
                compact = true,
            )
        }
    }
}

/**
 * Matching ignores case; unknown keys get a generic star, the same glyph routeTypeMarker gives
 * "open_collection".
 */
private fun badgeIcon(iconKey: String): String = when (iconKey.lowercase()) {
    "walking" -> "🚶"
    "hiking" -> "🥾"
    "driving" -> "🚗"
    "cycling" -> "🚲"
    "paddling" -> "🛶"
    "surfing" -> "≈"
    "family" -> "★"
    "history" -> "⌛"
    "nature" -> "❧"
    "caving" -> "◉"
    "climbing" -> "▲"
    "mystery" -> "?"
    else -> "✦"
}

/**
 * Unlike the other lookups, this match is case-sensitive, so "Loop" falls through to the bullet.
 */
private fun routeTypeMarker(routeType: String): String = when (routeType) {
    "loop" -> "↻"
    "point_to_point" -> "→"
    "branching" -> "⑂"
    "open_collection" -> "✦"
    else -> "•"
}

/**
 * Any source type other than "system", ignoring case, counts as builder-created, and that includes
 * an empty string.
 */
private fun isBuilderCreatedBadge(badge: BadgeDefinition): Boolean =
    badge.sourceType.lowercase() != "system"

/**
 * Matching ignores case, and "medium" and "extreme" are aliases of "moderate" and "expert"; any
 * other value gets the default color.
 */
private fun badgeDifficultyColor(difficulty: String): Color = when (difficulty.lowercase()) {
    "easy" -> Color(0xFF2E7D32)
    "moderate", "medium" -> Color(0xFFF57C00)
    "hard" -> Color(0xFFC62828)
    "expert", "extreme" -> Color(0xFF6A1B9A)
    else -> Color(0xFF1565C0)
}
