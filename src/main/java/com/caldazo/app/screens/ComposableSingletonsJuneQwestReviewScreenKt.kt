package com.caldazo.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.internal.composableLambdaInstance

// Static composable lambdas of JuneQwestReviewScreen; each key identifies the lambda's group.
@Suppress("UNCHECKED_CAST")
object ComposableSingletonsJuneQwestReviewScreenKt {
  /**
   * The `false` argument marks the lambda as untracked. It captures no state, so one shared
   * instance can be reused by every call site. The key must stay unique and unchanged, because
   * Compose uses it to identify the lambda's group.
   */
  internal val `lambda$1938644244`: @Composable RowScope.() -> Unit = composableLambdaInstance(1938644244,
      false, @Composable { _: RowScope ->
    Text(text = "Cancel")
  }) as @Composable RowScope.() -> Unit

  /**
   * The cast turns the returned lambda instance into a plain function type, which is what the
   * file-level UNCHECKED_CAST suppression covers.
   */
  internal val `lambda$1665553342`: @Composable () -> Unit = composableLambdaInstance(1665553342,
      false, @Composable {
    Text(text = "Explanation (required)")
  }) as @Composable () -> Unit

  internal val `lambda$46279994`: @Composable RowScope.() -> Unit = composableLambdaInstance(46279994,
      false, @Composable { _: RowScope ->
    Text(text = "Publish")
  }) as @Composable RowScope.() -> Unit

  /**
   * This "Cancel" label repeats an earlier one but keeps its own key. Each instance is a separate
   * group, so folding them together changes group identity.
   */
  internal val `lambda$446710987`: @Composable RowScope.() -> Unit = composableLambdaInstance(446710987,
      false, @Composable { _: RowScope ->
    Text(text = "Cancel")
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$1392894630`: @Composable () -> Unit = composableLambdaInstance(1392894630, false,
      @Composable {
    Text(text = "Publish Qwest publicly?")
  }) as @Composable () -> Unit

  /**
   * The key is negative here, and the property name spells the minus sign as an underscore.
   */
  internal val `lambda$_1954905723`: @Composable () -> Unit = composableLambdaInstance(-1954905723, false,
      @Composable {
    Text(text = "The approved June Qwest will become visible to travelers immediately.")
  }) as @Composable () -> Unit

  internal val `lambda$477196795`: @Composable RowScope.() -> Unit = composableLambdaInstance(477196795,
      false, @Composable { _: RowScope ->
    Text(text = "Confirm")
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$877627788`: @Composable RowScope.() -> Unit = composableLambdaInstance(877627788,
      false, @Composable { _: RowScope ->
    Text(text = "Cancel")
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$_1523988922`: @Composable () -> Unit = composableLambdaInstance(-1523988922, false,
      @Composable {
    // The "90+" threshold appears only in this text; nothing in this file enforces it.
    Text(text = "When enabled, June-recommended proposals scoring 90+ without blocking issues may become public without your review. AI grading does not independently verify real-world locations or safety.")
  }) as @Composable () -> Unit

  /**
   * LazyItemScope receivers mean these bodies are meant to serve as lazy-list item content, not
   * RowScope button content.
   */
  internal val `lambda$_2140665816`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(-2140665816,
      false, @Composable { _: LazyItemScope -> CircularProgressIndicator() }) as @Composable LazyItemScope.() -> Unit

  internal val `lambda$_74636150`: @Composable LazyItemScope.() -> Unit = composableLambdaInstance(-74636150,
      false, @Composable { _: LazyItemScope ->
    Text(text = "No June proposals found.")
  }) as @Composable LazyItemScope.() -> Unit

  internal val `lambda$_1791954531`: @Composable RowScope.() -> Unit = composableLambdaInstance(-1791954531,
      false, @Composable { _: RowScope ->
    Text(text = "Previous")
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$_122004218`: @Composable RowScope.() -> Unit = composableLambdaInstance(-122004218,
      false, @Composable { _: RowScope ->
    Text(text = "Next")
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$_542977743`: @Composable RowScope.() -> Unit = composableLambdaInstance(-542977743,
      false, @Composable { _: RowScope ->
    Text(text = "Publish Qwest")
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$658028969`: @Composable RowScope.() -> Unit = composableLambdaInstance(658028969,
      false, @Composable { _: RowScope ->
    Text(text = "Approve as inactive draft")
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$282968610`: @Composable RowScope.() -> Unit = composableLambdaInstance(282968610,
      false, @Composable { _: RowScope ->
    Text(text = "Request changes")
  }) as @Composable RowScope.() -> Unit

  internal val `lambda$1904300299`: @Composable RowScope.() -> Unit = composableLambdaInstance(1904300299,
      false, @Composable { _: RowScope ->
    Text(text = "Reject proposal")
  }) as @Composable RowScope.() -> Unit
}
