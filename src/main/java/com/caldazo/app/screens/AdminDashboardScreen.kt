/*
 * Shows the admin area as one scrolling list built entirely from an AdminAccessResponse. A header
 * names the access level, a card offers the June review, and a section lists the caller's
 * commercial organisations. The screen keeps no state and navigates nowhere itself: going back and
 * opening the review are handed to the caller through the two callbacks.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.caldazo.app.models.AdminAccessResponse

@Composable
fun AdminDashboardScreen(access: AdminAccessResponse, onBackClick: () -> Unit, onJuneReviewClick: () -> Unit) {
    LazyColumn(Modifier.fillMaxSize(), contentPadding = PaddingValues(24.dp), verticalArrangement = Arrangement.spacedBy(16.dp)) {
        item {
            Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                Text("Admin Area", style = MaterialTheme.typography.headlineMedium)
                // Any caller without isSystemAdmin is labelled commercial, even when organizations
                // is empty.
                Text(if (access.isSystemAdmin) "System Administrator" else "Commercial Administration")
                Button(onClick = onBackClick) { Text("Back") }
            }
        }

        item {
            Card(Modifier.fillMaxWidth()) {
                Column(Modifier.padding(20.dp), verticalArrangement = Arrangement.Top) {
                    Text("June Qwest Review", style = MaterialTheme.typography.titleLarge)
                    // The review button exists only for system admins, so onJuneReviewClick can
                    // never fire for other users, who see an explanatory line instead.
                    if (access.isSystemAdmin) {
                        Text("Review June proposals, grades, locations and decisions.")
                        Button(onClick = onJuneReviewClick) { Text("Open June Qwest Review") }
                    } else {
                        Text("June review requires System Administrator access.")
                    }
                }
            }
        }

        // The heading and list are skipped together, so an empty list leaves no bare heading.
        if (access.organizations.isNotEmpty()) {
            item { Text("Commercial organisations", style = MaterialTheme.typography.titleLarge) }
            // Renders one card per organisation in list order, showing its name and role as given.
            items(access.organizations) { organisation ->
                Card(Modifier.fillMaxWidth()) {
                    Column(Modifier.padding(16.dp)) {
                        Text(organisation.name)
                        Text(organisation.role)
                    }
                }
            }
        }
    }
}
