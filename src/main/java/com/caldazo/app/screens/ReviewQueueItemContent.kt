/*
 * Renders one queue row of a lazy list as a full-width clickable Card, with the click handler and
 * body both built from the JuneQueueItem at index.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import com.caldazo.app.models.JuneQueueItem
import com.caldazo.app.viewmodel.JuneQwestViewModel

class ReviewQueueItemContent(
  private val items: List<JuneQueueItem>,
  private val viewModel: JuneQwestViewModel,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    val item = items[index]
    // The click handler is remembered keyed on viewModel and item, so it is rebuilt only when
    // either changes, while ReviewItemBody(item) is created anew on each recomposition.
    Card(
      onClick = remember(viewModel, item) { ReviewItemClick(viewModel, item) },
      modifier = Modifier.fillMaxWidth(),
      content = ReviewItemBody(item),
    )
  }
}
