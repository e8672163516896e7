/*
 * Renders the summary of a finished attempt as one scrolling list, where each optional section
 * appears only when its data is present. The parameters describe the attempt, and the view model
 * supplies live state: claim progress, the claimed flag, a message, the point balance and the
 * claimable reward. For each attemptId, the screen first passes the caller's claim status to the
 * view model and then asks it to load completion details. A Claim tap calls claimReward, and a
 * later change in the claimed flow triggers the refresh callback.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.caldazo.app.components.QwestBadgeDisplay
import com.caldazo.app.components.WQOutlinedButton
import com.caldazo.app.components.WQScreenHeader
import com.caldazo.app.models.QwestBadgeResult
import com.caldazo.app.models.QwestPointsResult
import com.caldazo.app.viewmodels.CompletedQwestViewModel
import kotlin.math.roundToInt

/**
 * Summary of a finished attempt: stops, Quest Points, badge, beta-test notice and the reward.
 * onBack leaves the screen under backLabel; onRewardClaimed refreshes the player's data once a reward is
 * claimed here.
 */
@Composable
fun CompletedQwestScreen(
    attemptId: Int,
    attemptTitle: String,
    completedStopCount: Int,
    totalStopCount: Int,
    rewardClaimed: Boolean,
    isBetaTestPlay: Boolean,
    rewardEligible: Boolean,
    rewardIneligibleReason: String?,
    completedQwestPoints: QwestPointsResult?,
    completedQwestBadge: QwestBadgeResult?,
    difficulty: String,
    routeType: String,
    backLabel: String,
    onRewardClaimed: () -> Unit,
    onBack: () -> Unit,
    viewModel: CompletedQwestViewModel = viewModel()
) {
    // Each collected flow recomposes the screen when it emits. claimed and message come from the
    // view model, not the parameters, so they can change while the screen is open.
    val isClaiming by viewModel.isClaiming.collectAsState()
    val claimed by viewModel.rewardClaimed.collectAsState()
    val message by viewModel.message.collectAsState()
    val pointBalance by viewModel.qwestPointBalance.collectAsState()
    val claimableReward by viewModel.claimableReward.collectAsState()

    // Keyed on attemptId, so it runs once per attempt, not on every recomposition.
    // setInitialClaimStatus is always called before loadCompletionDetails.
    LaunchedEffect(attemptId) {
        viewModel.setInitialClaimStatus(rewardClaimed)
        viewModel.loadCompletionDetails(attemptId)
    }

    // Only a claim made on this screen refreshes the player's data.
    LaunchedEffect(claimed) {
        // If the screen opened with rewardClaimed false, a claim that turns claimed true fires
        // onRewardClaimed once. If it opened with rewardClaimed true, this never fires.
        if (claimed && !rewardClaimed) onRewardClaimed()
    }

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        item { WQScreenHeader("Adventure Complete!", attemptTitle) }

        item {
            // The counts are printed as given, with no clamping; for example, 3 and 5 give "3 of 5
            // stops completed".
            Text(
                "$completedStopCount of $totalStopCount stops completed",
                style = MaterialTheme.typography.titleMedium,
                fontWeight = FontWeight.Bold
            )
        }

        // Attempts that are not beta plays add no row here.
        if (isBetaTestPlay) {
            item {
                Text(
                    "This was a beta test play of a qwest that is not yet published.",
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
        }

        // The whole Quest Points card is skipped when no points result was passed.
        completedQwestPoints?.let { points ->
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        SectionTitle("Quest Points")
                        if (points.eligible) {
                            Text("+${points.qwestPointsAwarded} Quest Points", fontWeight = FontWeight.Bold)
                            // roundToInt rounds to the nearest whole number, with ties going
                            // upward, so 87.5 shows as 88%.
                            Text("Completion: ${points.completionPercentage.roundToInt()}%")
                            Text("Puzzle points: ${points.puzzlePointsEarned} of ${points.puzzlePointsAvailable}")
                            if (points.newBest) Text("New personal best!")
                        } else {
                            Text(points.ineligibleReason ?: "No Quest Points were awarded for this attempt.")
                        }
                        // Shown under either branch, but only once the view model holds a balance.
                        pointBalance?.let { Text("Available balance: ${it.availableQwestPoints} Quest Points") }
                    }
                }
            }
        }

        completedQwestBadge?.let { result ->
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        SectionTitle("Badge")
                        val badge = result.badge
                        // The badge is drawn only when it exists and was either just awarded or
                        // already earned. An awarded result with a null badge falls through to the
                        // reason text.
                        if (badge != null && (result.awarded || result.alreadyEarnedForQwest)) {
                            QwestBadgeDisplay(
                                badge = badge,
                                difficulty = result.difficulty ?: difficulty,
                                routeType = result.routeType ?: routeType,
                                romanLevel = result.romanLevel,
                                modifier = Modifier.fillMaxWidth()
                            )
                            // A blank romanLevel falls back to the numeric level; for example, ""
                            // with level 3 gives "Level 3".
                            Text(
                                if (result.awarded) "Badge earned • Level ${result.romanLevel.ifBlank { result.level.toString() }}"
                                else "You already earned this badge for this qwest."
                            )
                        } else {
                            Text(result.ineligibleReason ?: "No badge was awarded for this attempt.")
                        }
                    }
                }
            }
        }

        item {
            Card(modifier = Modifier.fillMaxWidth()) {
                Column(modifier = Modifier.padding(16.dp)) {
                    SectionTitle("Reward")
                    // The title and description come from the view model's claimable reward, not
                    // from the parameters. A blank description is left out.
                    val reward = claimableReward?.reward
                    reward?.let {
                        Text(it.title, fontWeight = FontWeight.Bold)
                        it.description?.takeIf { text -> text.isNotBlank() }?.let { text -> Text(text) }
                    }
                    when {
                        // Branch order matters. An ineligible attempt shows its reason even after
                        // a claim, and a claimed reward hides the button even if a reward is still
                        // loaded.
                        !rewardEligible -> Text(rewardIneligibleReason ?: "This attempt is not eligible for a reward.")
                        claimed -> Text("Reward claimed.", fontWeight = FontWeight.SemiBold)
                        // The button is disabled while isClaiming is true, so taps are ignored
                        // until that flow reports false again.
                        reward != null -> Button(
                            onClick = { viewModel.claimReward(attemptId) },
                            enabled = !isClaiming,
                            modifier = Modifier.fillMaxWidth(),
                            content = lambdaClaimRewardButtonText
                        )
                        else -> Text("No reward is waiting for this attempt.")
                    }
                    // Any message from the view model shows under whichever branch was chosen.
                    message?.let { Text(it) }
                }
            }
        }

        // The back button is always the last row.
        item { WQOutlinedButton(backLabel, onBack) }
    }
}
