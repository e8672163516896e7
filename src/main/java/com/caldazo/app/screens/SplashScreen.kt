/*
 * Fills the screen with the theme background and centres the app name above a progress spinner. It
 * reads no state and takes no input, so it looks the same on every frame until something else
 * replaces it.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.R

/**
 * Drawn in place of all routing while startup runs.
 */
@Composable
fun SplashScreen() {
    // spacedBy with CenterVertically puts 24dp between the two children and also centres the pair
    // vertically as one block.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(MaterialTheme.colorScheme.background),
        verticalArrangement = Arrangement.spacedBy(24.dp, Alignment.CenterVertically),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // The title comes from the app_name string resource, in the theme's primary colour.
        Text(
            text = stringResource(R.string.app_name),
            style = MaterialTheme.typography.headlineLarge,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.primary
        )
        CircularProgressIndicator()
    }
}
