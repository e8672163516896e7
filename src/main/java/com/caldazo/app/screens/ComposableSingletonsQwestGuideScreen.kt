/*
 * Holds fixed composable lambdas for a quest guide screen: a list header, a search label with hint
 * text, and an empty-results message in two forms. Each is a val on an object, so the same lambda
 * instance is passed on every recomposition. Neither empty-results form takes input; both read
 * only theme typography and colors.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp

import com.caldazo.app.components.WQScreenHeader

internal object ComposableSingletonsQwestGuideScreen {

	/**
	 * The LazyItemScope receiver means this header can only be supplied where a lazy list item
	 * body is expected.
	 */
	val `lambda_header`: @Composable LazyItemScope.() -> Unit = {
		WQScreenHeader(title = "Quest Guide", subtitle = "Traveler and builder help for Aspen & Briar.")
	}

	val `lambda_searchLabel`: @Composable () -> Unit = {
		Text(text = "Search the guide")
	}

	val `lambda_hintLabel`: @Composable () -> Unit = {
		Text(text = "Try GPS, loop, beta, rewards...")
	}

	val `lambda_cardContent`: @Composable ColumnScope.() -> Unit = {
		Column(
			modifier = Modifier
				.padding(20.dp),
			verticalArrangement = Arrangement.spacedBy(8.dp),
			horizontalAlignment = Alignment.Start,
		) {
			Text(text = "No guide results", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
			Text(
				text = "Try a broader search term.",
				color = MaterialTheme.colorScheme.onSurfaceVariant,
				style = MaterialTheme.typography.bodyMedium,
			)
		}
	}

	val `lambda_cardItem`: @Composable LazyItemScope.() -> Unit = {
		Card(modifier = Modifier.fillMaxWidth()) {
			// This repeats lambda_cardContent's column inline, so any change to its text or
			// spacing must be made in both to keep them matching.
			Column(
				modifier = Modifier
					.padding(20.dp),
				verticalArrangement = Arrangement.spacedBy(8.dp),
				horizontalAlignment = Alignment.Start,
			) {
				Text(text = "No guide results", fontWeight = FontWeight.Bold, style = MaterialTheme.typography.titleMedium)
				Text(
					text = "Try a broader search term.",
					color = MaterialTheme.colorScheme.onSurfaceVariant,
					style = MaterialTheme.typography.bodyMedium,
				)
			}
		}
	}
}
