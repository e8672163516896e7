/*
 * Holds fixed text and spinner composables as shared lambda values, so callers can pass the same
 * instance every time. The receiver type decides where each one fits: RowScope for button content,
 * LazyItemScope for lazy list items, and no receiver for labels, dialog titles and dialog bodies.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable lambdas of JuneQwestReviewScreen.
object ComposableSingletonsJuneQwestReviewScreen {
  /**
   * It captures no state, so one shared instance can be reused by every call site.
   */
  internal val decisionCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  /**
   * It has no receiver, which matches label slots such as a text field's label parameter.
   */
  internal val explanationLabel: @Composable () -> Unit = {
    Text(text = "Explanation (required)")
  }

  internal val publishText: @Composable RowScope.() -> Unit = {
    Text(text = "Publish")
  }

  /**
   * This "Cancel" label repeats an earlier one; each dialog has its own.
   */
  internal val publishCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  /**
   * The title and body are separate values because a dialog's title and text slots each take their
   * own composable.
   */
  internal val publishDialogTitle: @Composable () -> Unit = {
    Text(text = "Publish Qwest publicly?")
  }

  internal val publishDialogText: @Composable () -> Unit = {
    Text(text = "The approved June Qwest will become visible to travelers immediately.")
  }

  /**
   * This Confirm and Cancel pair belongs to the auto-publish dialog, apart from the publish
   * dialog's pair.
   */
  internal val confirmAutoPublishText: @Composable RowScope.() -> Unit = {
    Text(text = "Confirm")
  }

  internal val autoPublishCancelText: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  /**
   * The 90+ score rule is only stated in words here; nothing in this lambda enforces it.
   */
  internal val autoPublishDialogText: @Composable () -> Unit = {
    Text(text = "When enabled, June-recommended proposals scoring 90+ without blocking issues may become public without your review. AI grading does not independently verify real-world locations or safety.")
  }

  /**
   * The spinner is indeterminate because CircularProgressIndicator is called without a progress
   * value.
   */
  internal val loadingItem: @Composable LazyItemScope.() -> Unit = { CircularProgressIndicator() }

  /**
   * The LazyItemScope receiver lets this be passed directly as one lazy list item's content.
   */
  internal val noProposalsItem: @Composable LazyItemScope.() -> Unit = {
    Text(text = "No June proposals found.")
  }

  internal val previousPageText: @Composable RowScope.() -> Unit = {
    Text(text = "Previous")
  }

  internal val nextPageText: @Composable RowScope.() -> Unit = {
    Text(text = "Next")
  }

  internal val publishQwestText: @Composable RowScope.() -> Unit = {
    Text(text = "Publish Qwest")
  }

  /**
   * Approval and publishing have separate labels, because approving leaves the Qwest an inactive
   * draft.
   */
  internal val approveText: @Composable RowScope.() -> Unit = {
    Text(text = "Approve as inactive draft")
  }

  internal val requestChangesText: @Composable RowScope.() -> Unit = {
    Text(text = "Request changes")
  }

  /**
   * Like the other button labels, it only renders text, and the click action is supplied wherever
   * it is used.
   */
  internal val rejectText: @Composable RowScope.() -> Unit = {
    Text(text = "Reject proposal")
  }
}
