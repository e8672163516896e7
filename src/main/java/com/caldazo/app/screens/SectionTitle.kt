package com.caldazo.app.screens

import androidx.compose.runtime.Composable

/** The section title the other screens use; it looks like Settings' own. */
@Composable
fun SectionTitle(
    title: String
) = SettingsSectionTitle(title)
