/*
 * Shows a searchable help guide as one scrolling list of cards. QwestGuideScreen keeps the raw
 * search text in remembered state and builds the fixed section list once. On each recomposition it
 * trims and lowercases the query, then keeps the sections whose title, audience, body or keywords
 * contain it. GuideSectionCard draws each match, and a single hint card takes the list's place
 * when nothing matches. The query is held with remember rather than rememberSaveable, so it is not
 * restored when the activity is recreated.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Card
import androidx.compose.material3.CardDefaults
import androidx.compose.material3.ElevatedCard
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

/**
 * Composes the header, the search field and either the matching cards or the empty-state card, all
 * as items of one LazyColumn, so the header and field scroll away with the content instead of
 * staying pinned.
 */
@Composable
fun QwestGuideScreen() {
    // Holds exactly what the user typed, spaces and case included, because the text field shows
    // this value back. Only the derived normalizedQuery is used for matching.
    var query by remember { mutableStateOf("") }
    // Has no keys, so the list is built once and reused for as long as the screen stays in
    // composition. That also keeps the instance stable as a key of the filtering remember below.
    val sections = remember { qwestGuideSections() }

    // Recomputed on every recomposition. For example, "  GPS " becomes "gps", so matching ignores
    // surrounding spaces and case. Kotlin's lowercase() uses the invariant locale, so results do
    // not change with the device language.
    val normalizedQuery = query.trim().lowercase()
    // A section matches when the query appears in its title, audience, body or keywords.
    val filteredSections = remember(normalizedQuery, sections) {
        // After trim, a blank query can only be empty, so an empty or all-spaces field shows every
        // section unfiltered.
        if (normalizedQuery.isBlank()) {
            sections
        } else {
            // Matching is a plain substring test against each lowercased field, not a word match.
            // "end" also hits words like "endings" or "depend", and "gps location" matches only
            // where those words are adjacent, as in the GPS section's keywords. "gps beta" matches
            // no section.
            sections.filter { section ->
                section.title.lowercase().contains(normalizedQuery) ||
                    section.audience.lowercase().contains(normalizedQuery) ||
                    section.body.lowercase().contains(normalizedQuery) ||
                    section.keywords.lowercase().contains(normalizedQuery)
            }
        }
    }

    // 24dp of padding surrounds the whole list, and 14dp separates every item, including the
    // header and the search field.
    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(24.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        item {
            Text(
                text = "Qwest Guide",
                style = MaterialTheme.typography.headlineMedium,
                fontWeight = FontWeight.Bold
            )
        }

        // Each keystroke writes query, which triggers recomposition. Because normalizedQuery
        // changes, the remembered filter reruns, and the visible cards update on every character.
        item {
            OutlinedTextField(
                value = query,
                onValueChange = { query = it },
                label = { Text("Search guide") },
                placeholder = { Text("Search topics") },
                singleLine = true,
                modifier = Modifier.fillMaxWidth()
            )
        }

        // Reached when a non-blank query matches no section. The full list is never empty, so a
        // blank query cannot land here.
        if (filteredSections.isEmpty()) {
            item {
                ElevatedCard(modifier = Modifier.fillMaxWidth()) {
                    Column(
                        modifier = Modifier.padding(18.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp)
                    ) {
                        Text(
                            text = "No matching guide topics",
                            style = MaterialTheme.typography.titleMedium,
                            fontWeight = FontWeight.Bold
                        )
                        // Every term suggested here finds at least one section under the substring
                        // filter: "branch" matches "branches" in a keywords string, and "end"
                        // matches the Point-to-Point keywords, among others.
                        Text(
                            text = "Try searching for Start, End, Midpoint, Branch, GPS, Beta, or Report.",
                            color = MaterialTheme.colorScheme.onSurfaceVariant
                        )
                    }
                }
            }
        } else {
            // Each key joins the filtered position with the title, so keys stay unique even if two
            // sections share a title, which LazyColumn requires. Because the index counts within
            // the filtered list, the same section can get a different key after the query changes.
            filteredSections.forEachIndexed { index, section ->
                item(key = "guide_${index}_${section.title}") {
                    GuideSectionCard(section = section)
                }
            }
        }
    }
}

/**
 * Stacks the uppercased audience label, the title and the body inside a full-width card, with 8dp
 * between the lines. The keywords field is searched but never shown.
 */
@Composable
private fun GuideSectionCard(section: GuideSection) {
    Card(
        modifier = Modifier.fillMaxWidth(),
        shape = MaterialTheme.shapes.large,
        colors = CardDefaults.cardColors(
            containerColor = MaterialTheme.colorScheme.surfaceContainer
        )
    ) {
        Column(
            modifier = Modifier.padding(18.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp)
        ) {
            // Uppercasing is for display only. For example, "Traveler + Builder" shows as
            // "TRAVELER + BUILDER", while the search still compares against the lowercased
            // original.
            Text(
                text = section.audience.uppercase(),
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.primary,
                fontWeight = FontWeight.Bold
            )

            Text(
                text = section.title,
                style = MaterialTheme.typography.titleLarge,
                fontWeight = FontWeight.Bold
            )

            // The bodies contain "\n\n" separators, which Text renders as blank lines between
            // paragraphs, since no other paragraph handling is applied.
            Text(
                text = section.body,
                style = MaterialTheme.typography.bodyLarge,
                color = MaterialTheme.colorScheme.onSurfaceVariant
            )
        }
    }
}

/**
 * Returns the guide content in display order, and filtering keeps that order. The audience values
 * are "Traveler", "Builder", "Traveler + Builder" and "Everyone". Because audience is searched, a
 * query of "builder" returns every section whose audience includes Builder, whatever its text
 * says.
 */
private fun qwestGuideSections(): List<GuideSection> {
    // listOf gives a read-only list. To add or change a topic, edit an entry here and include its
    // likely search terms in keywords, which are space-separated words searched as one string.
    return listOf(
        GuideSection(
            title = "Getting Started",
            audience = "Traveler",
            body = "Explore shows Quests that are available to you. Open a Quest to review its description, difficulty, route information, and available details before starting.\n\nWhen you start a Quest, Maplecrest creates an adventure attempt for you. Your progress is saved so you can leave the screen or restart the app and continue later.",
            keywords = "start begin explore details traveler adventure"
        ),
        GuideSection(
            title = "GPS and Check-In",
            audience = "Traveler",
            body = "Many stops require your device location. Maplecrest compares your current GPS position with the stop location before allowing a check-in.\n\nMake sure Location is enabled and Maplecrest has permission to use it. Outdoor GPS accuracy is usually better than indoors. If your position seems wrong, wait briefly for the phone to improve its location fix before trying again.\n\nNever enter unsafe, restricted, or private property just to reach a Quest stop.",
            keywords = "gps location check in check-in permission accuracy compass"
        ),
        GuideSection(
            title = "Required and Optional Stops",
            audience = "Traveler",
            body = "Required stops must be completed before a valid ending can complete the Quest. Optional stops may be skipped when the Quest design allows it.\n\nIf a Quest has branching choices, an available choice may depend on earlier stops, prerequisites, or a choice you already made.",
            keywords = "required optional stops prerequisites skip choices branches"
        ),
        GuideSection(
            title = "Point-to-Point Quests",
            audience = "Traveler + Builder",
            body = "A Point-to-Point Quest begins at one location and ends at a different destination. The builder may place required or optional midpoints between Start and End.\n\nBuilders should design the route so travelers can move through it safely and logically without being sent through restricted property or dangerous terrain.",
            keywords = "point to point point-to-point route start end midpoint"
        ),
        GuideSection(
            title = "Loop Quests",
            audience = "Traveler + Builder",
            body = "A Loop Quest returns to the same general location where it began. Start and End remain separate Quest points even when they share the same coordinates.\n\nBuilders should still provide a clear route sequence and make the ending easy to recognize.",
            keywords = "loop same start end coordinates circular route"
        ),
        GuideSection(
            title = "Open Collection Quests",
            audience = "Traveler + Builder",
            body = "Open Collection Quests allow travelers to complete available locations in a flexible order instead of following one strict path.\n\nRequired collection points must still be completed before finishing. Optional collection points may be skipped when allowed.",
            keywords = "open collection flexible order unordered finish"
        ),
        GuideSection(
            title = "Branching / Choose-Your-Own-Adventure",
            audience = "Traveler + Builder",
            body = "Branching Quests can change based on traveler choices. Some destinations may appear only after a prerequisite or earlier choice is completed.\n\nA builder can create multiple paths and multiple endings. A choice should never point back to the same current node, and required objectives must still be respected before completion.",
            keywords = "branching cyoa choose your own adventure paths choices endings hidden"
        ),
        GuideSection(
            title = "Clues, Hidden Stops, and Choices",
            audience = "Traveler",
            body = "Some Quests reveal information gradually. Read the clue or story text carefully before moving to the next destination.\n\nHidden stops or locked paths may become available only after completing another stop or making a required choice.",
            keywords = "clues hidden locked choices story flavor destination"
        ),
        GuideSection(
            title = "Rewards, Quest Points, and Badges",
            audience = "Traveler",
            body = "Eligible completed adventures may award Quest Points, badges, or other rewards. Reward rules can differ by Quest.\n\nBeta tests and builder self-tests may have different reward eligibility. A builder cannot claim their own creator reward simply by testing the Quest.",
            keywords = "rewards qwest points badges claim eligible beta"
        ),
        GuideSection(
            title = "Building a Quest",
            audience = "Builder",
            body = "Start with a clear purpose and safe route. Every Quest requires a Start and an End. Add midpoints as needed and mark each one Required or Optional.\n\nChoose the route type that matches the experience you are creating. Add clear stop titles, useful descriptions, clues, coordinates, travel mode, difficulty, and other available settings.\n\nPreview and test the Quest before submitting it.",
            keywords = "builder create build editor start end midpoint required optional preview"
        ),
        GuideSection(
            title = "Beta Testing",
            audience = "Traveler + Builder",
            body = "Beta testing lets a Quest be tested before public release. Builders can test their own Quest and can invite outside testers when the beta tools are available.\n\nTesters should complete the Quest as naturally as possible and report confusing instructions, bad GPS points, unsafe locations, broken branches, or other problems.\n\nBeta completion does not automatically mean a Quest is ready for public release. The builder should review results and correct issues first.",
            keywords = "beta tester testing invite submit review"
        ),
        GuideSection(
            title = "Reporting a Quest",
            audience = "Traveler",
            body = "Use Report This Quest when a Quest appears unsafe, offensive, inaccurate, inaccessible, on private property, spam/scam, or broken.\n\nReports help Maplecrest and builders correct problems. Include useful details when possible without putting yourself at risk.",
            keywords = "report unsafe offensive inaccurate inaccessible private property spam scam broken"
        ),
        GuideSection(
            title = "Safety",
            audience = "Everyone",
            body = "Your safety comes before completing an adventure. Follow posted rules, traffic laws, property restrictions, weather warnings, park hours, and local conditions.\n\nDo not trespass, cross dangerous barriers, enter restricted areas, drive while interacting with the app, or continue when conditions are unsafe.\n\nBuilders are responsible for choosing reasonable locations and maintaining their Quest information.",
            keywords = "safety rules trespass weather restricted traffic hazards"
        ),
        GuideSection(
            title = "Troubleshooting Location",
            audience = "Traveler",
            body = "If Maplecrest cannot find your current location, verify that phone Location is turned on and Maplecrest has permission.\n\nMove to an open area when possible. Wait for the GPS reading to settle. If you are testing indoors, near tall buildings, or underground, location accuracy may be reduced.\n\nIf a stop appears to be placed incorrectly, do not force the check-in by entering an unsafe area. Report the Quest instead.",
            keywords = "troubleshooting gps finding current location stuck permission"
        ),
        GuideSection(
            title = "Troubleshooting Progress",
            audience = "Traveler",
            body = "If an adventure does not appear to advance, first confirm whether the next stop is required, optional, locked by a prerequisite, or waiting for a branch choice.\n\nYour active attempt is designed to resume after leaving the screen or restarting the app. If progress still appears wrong, return to My Adventures and reopen the active adventure.",
            keywords = "progress stuck resume restart next stop branch choice"
        )
    )
}
