/*
 * Lists qwests in one of two modes, chosen by a local Near Me switch: the full list from the view
 * model, or a nearby list fetched around the device's location. Turning the switch on runs a
 * LaunchedEffect that asks a LocationPicker, built with the permission launcher, for a position
 * and then calls loadNearbyQwests with the current radius. The chosen list drives the item count,
 * the keys, the content types and the row renderer, so all four work on the same indexes.
 * Favorite, My List and busy state comes from QwestEngagementViewModel and is handed to each row.
 */
package com.caldazo.app.screens

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caldazo.app.components.WQOutlinedButton
import com.caldazo.app.components.WQScreenHeader
import com.caldazo.app.models.Qwest
import com.caldazo.app.util.LocationPicker
import com.caldazo.app.viewmodel.ExploreViewModel
import com.caldazo.app.viewmodel.QwestEngagementViewModel

/**
 * Radius choices in miles, shown as chips. The default of 10 is among them, so one chip starts out
 * selected.
 */
private val nearMeRadiusOptions = listOf(5, 10, 25, 50)

/**
 * The published qwests, or with "Near Me" on, the qwests within the chosen radius of the phone's
 * location, each with its favorite and My List toggles.
 */
@Composable
fun ExploreScreen(
    onQwestSelected: (Qwest) -> Unit,
    engagementViewModel: QwestEngagementViewModel,
    viewModel: ExploreViewModel = viewModel()
) {
    // Passed to LocationPicker together with the permission launcher.
    val context = LocalContext.current
    val qwests by viewModel.qwests.collectAsState()
    val nearbyQwests by viewModel.nearbyQwests.collectAsState()
    val isLoading by viewModel.isLoading.collectAsState()
    val isNearbyLoading by viewModel.isNearbyLoading.collectAsState()
    val errorMessage by viewModel.errorMessage.collectAsState()
    val nearbyErrorMessage by viewModel.nearbyErrorMessage.collectAsState()
    // These sets come from engagementViewModel rather than ExploreViewModel and are handed
    // unchanged to every row.
    val favoriteCounts by engagementViewModel.favoriteCounts.collectAsState()
    val favoritedIds by engagementViewModel.favoritedQwestIds.collectAsState()
    val savedIds by engagementViewModel.savedQwestIds.collectAsState()
    val busyIds by engagementViewModel.busyQwestIds.collectAsState()
    val engagementError by engagementViewModel.errorMessage.collectAsState()

    // Kept as a State object rather than a delegated var because ExploreQwestItem receives the
    // state itself.
    val nearMeEnabled = remember { mutableStateOf(false) }
    var radiusMiles by remember { mutableIntStateOf(10) }
    var locationError by remember { mutableStateOf<String?>(null) }
    // Bumped when a permission is granted, so the location is asked for again.
    var locationRequests by remember { mutableIntStateOf(0) }
    val permissionLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestMultiplePermissions()
    ) { grants ->
        if (grants.values.any { it }) {
            // A single grant is enough, for example one location permission without the other.
            locationRequests++
        } else {
            // A full denial turns Near Me off, which makes the effect clear the nearby results.
            // The error stays set but shows only while Near Me is on, and the effect clears it
            // when the switch comes back on.
            nearMeEnabled.value = false
            locationError = "Location permission is needed to find qwests near you."
        }
    }
    // Rebuilt only if the context or the launcher instance changes.
    val locationPicker = remember(context, permissionLauncher) { LocationPicker(context, permissionLauncher) }

    // Switching "near me" on, changing the radius or a new grant fetches the location and the
    // nearby qwests again; switching it off drops the nearby results.
    LaunchedEffect(nearMeEnabled.value, radiusMiles, locationRequests) {
        if (nearMeEnabled.value) {
            locationError = null
            // A radius change restarts this effect, so a fresh location request is made for the
            // new radius.
            locationPicker.requestLocation(
                onLocationFound = { lat, lon -> viewModel.loadNearbyQwests(lat, lon, radiusMiles) },
                onError = { locationError = it }
            )
        } else {
            viewModel.clearNearbyQwests()
        }
    }

    // With Near Me on, an empty nearby list shows no qwest rows even when the full list has some.
    val shown = if (nearMeEnabled.value) nearbyQwests else qwests
    // Built anew on every recomposition, so it always sees the current sets and radius.
    val itemContent = ExploreQwestItem(
        items = shown,
        onQwestClick = onQwestSelected,
        favoriteCounts = favoriteCounts,
        favoritedQwestIds = favoritedIds,
        savedQwestIds = savedIds,
        busyQwestIds = busyIds,
        onToggleFavorite = engagementViewModel::toggleFavorite,
        onToggleSaved = engagementViewModel::toggleSaved,
        nearMeEnabled = nearMeEnabled,
        radiusMiles = radiusMiles
    )

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        item { WQScreenHeader(title = "Explore Qwests", subtitle = "Find your next adventure.") }

        item {
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text("Near Me", style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
                // The switch only flips the state; the fetch or clear happens in the effect above.
                Switch(checked = nearMeEnabled.value, onCheckedChange = { nearMeEnabled.value = it })
            }
        }

        if (nearMeEnabled.value) {
            item {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Tapping a chip changes radiusMiles, which restarts the effect with the new
                    // radius.
                    nearMeRadiusOptions.forEach { miles ->
                        FilterChip(
                            selected = radiusMiles == miles,
                            onClick = { radiusMiles = miles },
                            label = { Text("$miles mi") }
                        )
                    }
                }
            }
            if (isNearbyLoading) {
                item { Text("Finding qwests near you...") }
            }
            (locationError ?: nearbyErrorMessage)?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) }
            }
            // The empty message needs every other state to be quiet; for example, a 5-mile search
            // that finished with no results and no error shows "No qwests within 5 miles."
            if (!isNearbyLoading && locationError == null && nearbyErrorMessage == null && nearbyQwests.isEmpty()) {
                item { Text("No qwests within $radiusMiles miles.") }
            }
        } else {
            // Shown only while the list is still empty, so a reload over existing results adds no
            // row.
            if (isLoading && qwests.isEmpty()) {
                item { Text("Loading qwests...") }
            }
            errorMessage?.let { message ->
                item { Text(message, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) }
                // Try Again calls loadQwests and stays visible while errorMessage is non-null.
                item { WQOutlinedButton("Try Again", viewModel::loadQwests) }
            }
        }

        // Engagement errors show in both modes.
        engagementError?.let { message ->
            item { Text(message, color = MaterialTheme.colorScheme.error) }
        }

        // Keys are each Qwest's id, and lazy list keys must be unique, so ids must not repeat
        // within shown. The cast expects every entry to be a Qwest.
        items(
            count = shown.size,
            key = ItemKeyAt({ (it as Qwest).id }, shown),
            contentType = ContentTypeAt(NullContentTypeProvider, shown)
        ) { index ->
            itemContent(this, index)
        }
    }
}
