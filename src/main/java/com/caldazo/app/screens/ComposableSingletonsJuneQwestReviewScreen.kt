package com.caldazo.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable

// Static composable lambdas of JuneQwestReviewScreen; the number in each name is the key the compiler gave it.
object ComposableSingletonsJuneQwestReviewScreen {
  /**
   * It captures no state, so one shared instance can be reused by every call site.
   */
  internal val `lambda$1938644244`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val `lambda$1665553342`: @Composable () -> Unit = {
    Text(text = "Explanation (required)")
  }

  internal val `lambda$46279994`: @Composable RowScope.() -> Unit = {
    Text(text = "Publish")
  }

  /**
   * This "Cancel" label repeats an earlier one; each dialog has its own.
   */
  internal val `lambda$446710987`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val `lambda$1392894630`: @Composable () -> Unit = {
    Text(text = "Publish Qwest publicly?")
  }

  /**
   * The key is negative here, and the property name spells the minus sign as an underscore.
   */
  internal val `lambda$_1954905723`: @Composable () -> Unit = {
    Text(text = "The approved June Qwest will become visible to travelers immediately.")
  }

  internal val `lambda$477196795`: @Composable RowScope.() -> Unit = {
    Text(text = "Confirm")
  }

  internal val `lambda$877627788`: @Composable RowScope.() -> Unit = {
    Text(text = "Cancel")
  }

  internal val `lambda$_1523988922`: @Composable () -> Unit = {
    // The "90+" threshold appears only in this text; nothing in this file enforces it.
    Text(text = "When enabled, June-recommended proposals scoring 90+ without blocking issues may become public without your review. AI grading does not independently verify real-world locations or safety.")
  }

  /**
   * LazyItemScope receivers mean these bodies are meant to serve as lazy-list item content, not
   * RowScope button content.
   */
  internal val `lambda$_2140665816`: @Composable LazyItemScope.() -> Unit = { CircularProgressIndicator() }

  internal val `lambda$_74636150`: @Composable LazyItemScope.() -> Unit = {
    Text(text = "No June proposals found.")
  }

  internal val `lambda$_1791954531`: @Composable RowScope.() -> Unit = {
    Text(text = "Previous")
  }

  internal val `lambda$_122004218`: @Composable RowScope.() -> Unit = {
    Text(text = "Next")
  }

  internal val `lambda$_542977743`: @Composable RowScope.() -> Unit = {
    Text(text = "Publish Qwest")
  }

  internal val `lambda$658028969`: @Composable RowScope.() -> Unit = {
    Text(text = "Approve as inactive draft")
  }

  internal val `lambda$282968610`: @Composable RowScope.() -> Unit = {
    Text(text = "Request changes")
  }

  internal val `lambda$1904300299`: @Composable RowScope.() -> Unit = {
    Text(text = "Reject proposal")
  }
}
