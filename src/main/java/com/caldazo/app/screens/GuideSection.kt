/*
 * Holds one guide entry: a title, an audience, body text and a keyword string.
 */
package com.caldazo.app.screens

data class GuideSection(
    val title: String,
    val audience: String,
    val body: String,
    val keywords: String
)
