/*
 * Holds fixed composable lambdas for an account details list and its delete-account dialog, kept
 * as properties of one object so callers can reuse the same instances. The receivers differ by
 * where each one is placed. List items run in LazyItemScope, button labels in RowScope, and the
 * dialog title and field labels take no receiver.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier

import com.caldazo.app.components.WQScreenHeader

// Shared composable lambdas used by the account details screen.
internal object ComposableSingletonsAccountDetailsScreen {
  internal var headerItem: @Composable LazyItemScope.() -> Unit = {
    WQScreenHeader("Account Details", "Your Cedar Lane account information.")
  }

  /**
   * The Column fills the row's width so that horizontal centering puts the spinner in the middle
   * of the list.
   */
  internal var loadingItem: @Composable LazyItemScope.() -> Unit = {
    Column(
      modifier = Modifier.fillMaxWidth(),
      horizontalAlignment = Alignment.CenterHorizontally
    ) {
      CircularProgressIndicator()
    }
  }

  internal var deleteAccountButtonText: @Composable RowScope.() -> Unit = {
    Text("Delete Account")
  }

  internal var cancelButtonText: @Composable RowScope.() -> Unit = {
    Text("Cancel")
  }

  /**
   * The error color sets the destructive confirmation apart from the plain Cancel label.
   */
  internal var deletePermanentlyButtonText: @Composable RowScope.() -> Unit = {
    Text("Delete Permanently", color = MaterialTheme.colorScheme.error)
  }

  internal var deleteDialogTitle: @Composable () -> Unit = {
    Text("Permanently Delete Account?")
  }

  internal var currentPasswordLabel: @Composable () -> Unit = {
    Text("Current password")
  }

  internal var typeDeleteLabel: @Composable () -> Unit = {
    Text("Type DELETE")
  }
}
