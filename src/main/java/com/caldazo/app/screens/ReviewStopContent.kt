/*
 * Renders one stop of a lazy list as a full-width Card with no click handler, its body built by
 * StopCardBody from items[index].
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.Card
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.caldazo.app.models.JuneStop

class ReviewStopContent(
  private val items: List<JuneStop>,
) {
  @Composable
  operator fun invoke(
    scope: LazyItemScope,
    index: Int,
  ) {
    // An index outside items throws IndexOutOfBoundsException.
    val stop = items[index]
    Card(
      modifier = Modifier.fillMaxWidth(),
      content = StopCardBody(stop),
    )
  }
}
