/*
 * Defines five fixed composable lambdas, each drawing one item of the Version Notes lazy list: a
 * header, two bold section titles and two bulleted text blocks. As values on an object, each
 * lambda is built once and can be handed to a list as item content; the order they appear in is
 * not set here.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight

import com.caldazo.app.components.WQScreenHeader

// Item content lambdas for the Version Notes list
internal object ComposableSingletonsVersionNotesScreen {
    /**
     * Passes two hardcoded strings to WQScreenHeader, so the release label shown must be edited by
     * hand for each release.
     */
    val versionHeaderLambda: @Composable LazyItemScope.() -> Unit = { WQScreenHeader("Version Notes", "Maple & Reed 0.5.0-alpha") }
    /**
     * knownIssuesTitleLambda repeats this bold titleLarge styling, so any style change must be
     * made in both places.
     */
    val whatsNewTitleLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "What\u2019s New",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }
    val whatsNewItemsLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "\u2022 Builder accounts can publish their own Quests\n" +
                "\u2022 Added Start, Midpoint, and End route-point editing\n" +
                "\u2022 Added Quest draft and submission workflow\n" +
                "\u2022 Removed the duplicate Discover card"
        )
    }
    val knownIssuesTitleLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "Known Issues",
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleLarge
        )
    }
    /**
     * Uses the same one-Text bullet format as the What's New items, with default text style.
     */
    val knownIssuesItemsLambda: @Composable LazyItemScope.() -> Unit = {
        Text(
            text = "\u2022 Builder screens still need polish\n" +
                "\u2022 Public beta testing is still in progress"
        )
    }
}
