package com.caldazo.app.screens

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

/**
 * Each value is a fixed piece of composable content held once in this object, so every use
 * receives the same lambda instance. None of them reads outside state, so their output never
 * varies between calls. The RowScope lambdas fill button content, where the children are laid out
 * in a row; that is why the loading content's 22dp spinner, 10dp spacer and text sit side by side.
 * The plain lambdas fill dialog title and body slots.
 */
internal object ComposableSingletonsQuestDetailsScreen {
    // Start Qwest button label
    val `lambda-1`: @Composable RowScope.() -> Unit = { 
        Text(
            text = "Start Qwest",
            fontSize = 18.sp,
        )
    }

    // Loading content shown while checking whether this quest can be restarted
    val `lambda-2`: @Composable RowScope.() -> Unit = { 
        CircularProgressIndicator(
            modifier = Modifier.size(22.dp),
        )
        Spacer(modifier = Modifier.width(10.dp))
        Text(text = "Checking restart availability...")
    }

    // Outlined button label for reporting this quest
    val `lambda-3`: @Composable RowScope.() -> Unit = { 
        Text(text = "Report This Qwest")
    }

    // Confirm button label inside the restart confirmation dialog
    val `lambda-4`: @Composable RowScope.() -> Unit = { 
        Text(text = "Restart")
    }

    // Cancel button label inside the restart confirmation dialog
    val `lambda-5`: @Composable RowScope.() -> Unit = { 
        Text(text = "Cancel")
    }

    // Title inside the restart confirmation dialog
    val `lambda-6`: @Composable () -> Unit = { 
        Text(text = "Restart this Qwest?")
    }

    // Body text inside the restart confirmation dialog
    val `lambda-7`: @Composable () -> Unit = { 
        Text(
            text = "A new adventure will start from the beginning. Your previous completed attempt will remain in your history.",
        )
    }

    // Cancel button label
    val `lambda-9`: @Composable RowScope.() -> Unit = { 
        Text(text = "Cancel")
    }

    // Title of the report dialog
    val `lambda-10`: @Composable () -> Unit = { 
        Text(text = "Report This Qwest")
    }

    // Title shown after a successful report submission
    val `lambda-12`: @Composable () -> Unit = { 
        Text(text = "Report Submitted")
    }

    // Acknowledgment button shown after a report is submitted successfully
    val `lambda-13`: @Composable RowScope.() -> Unit = { 
        Text(text = "OK")
    }

    // Title shown after a report could not be submitted
    val `lambda-14`: @Composable () -> Unit = { 
        Text(text = "Report Not Submitted")
    }

    // Acknowledgment button shown after a failed report submission attempt
    val `lambda-15`: @Composable RowScope.() -> Unit = { 
        Text(text = "OK")
    }
}
