/*
 * Shows the user's rewards from RewardsViewModel in one lazy list: a header, an optional
 * dismissible message, an optional error, a loading or empty state, then a "Ready to Claim"
 * section and a "Claimed Rewards" section. Each view model flow is collected as Compose state, so
 * any emission rebuilds the list. rewardClaimedEvents is collected separately in a LaunchedEffect
 * and passed on to onRewardClaimed. Rows come from RewardItemContent and ClaimedRewardItemContent,
 * which get the split lists and the click callback. RewardCard draws one reward, with a claim
 * button whose label and enabled state follow the claim state.
 */
package com.caldazo.app.screens

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material3.Button
import androidx.compose.material3.Card
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.caldazo.app.models.RewardItem
import com.caldazo.app.viewmodel.RewardsViewModel

/**
 * Rewards earned by completing adventures: claimable ones first, then claimed ones. A tap on a
 * card opens its adventure; onRewardClaimed runs after every confirmed claim so other screens reload.
 */
@Composable
fun RewardsScreen(
    onRewardSelected: (RewardItem) -> Unit,
    onRewardClaimed: () -> Unit,
    rewardsViewModel: RewardsViewModel
) {
    val rewards by rewardsViewModel.rewards.collectAsState()
    val isLoading by rewardsViewModel.isLoading.collectAsState()
    val message by rewardsViewModel.message.collectAsState()
    val errorMessage by rewardsViewModel.errorMessage.collectAsState()
    // Kept as a State object, not a delegate. This function never reads its value, so a change of
    // claiming id does not recompose this scope through this line. The claimable rows receive the
    // State itself.
    val claimingAttemptId = rewardsViewModel.claimingAttemptId.collectAsState()
    // Remembered per view model, so the same action instance is reused on every recomposition.
    val clearMessage = remember(rewardsViewModel) { ClearMessageAction(rewardsViewModel) }

    // Restarts the collection when the view model or the callback changes, and collects for as
    // long as the screen stays in composition.
    LaunchedEffect(rewardsViewModel, onRewardClaimed) {
        rewardsViewModel.rewardClaimedEvents.collect(RewardClaimedCollector(onRewardClaimed))
    }

    // Each reward goes into exactly one of the two lists, in its original order. For example, [A
    // unclaimed, B claimed, C unclaimed] gives claimable [A, C] and claimed [B].
    val claimable = rewards.filter { !it.claimed }
    val claimed = rewards.filter { it.claimed }
    val claimableContent = RewardItemContent(claimable, rewardsViewModel, onRewardSelected, claimingAttemptId)
    val claimedContent = ClaimedRewardItemContent(claimed, onRewardSelected)

    LazyColumn(
        modifier = Modifier.fillMaxSize(),
        contentPadding = PaddingValues(16.dp),
        verticalArrangement = Arrangement.spacedBy(12.dp)
    ) {
        // The header is always the first item, even while loading or after an error.
        item(content = ComposableSingletonsRewardsScreen.headerItem)

        // The message card appears only while message is non-null; Dismiss runs clearMessage.
        message?.let { text ->
            item {
                Card(modifier = Modifier.fillMaxWidth()) {
                    Column(modifier = Modifier.padding(16.dp)) {
                        Text(text, fontWeight = FontWeight.SemiBold)
                        TextButton(onClick = clearMessage) { Text("Dismiss") }
                    }
                }
            }
        }

        errorMessage?.let { text ->
            item { Text(text, color = MaterialTheme.colorScheme.error, fontWeight = FontWeight.SemiBold) }
        }

        // The spinner shows only when nothing has loaded yet. A reload with rewards already
        // present keeps the list without a spinner.
        if (isLoading && rewards.isEmpty()) {
            item { CircularProgressIndicator() }
        }

        // The empty card needs loading finished, no error and no rewards. An error with an empty
        // list shows only the error text.
        if (!isLoading && errorMessage == null && rewards.isEmpty()) {
            item(content = ComposableSingletonsRewardsScreen.emptyRewardsItem)
        }

        if (claimable.isNotEmpty()) {
            item { SectionTitle("Ready to Claim") }
            // Rows are keyed by attemptId so they keep their identity when the list changes. Lazy
            // list keys may not repeat, so each attemptId must be unique across both sections.
            items(
                claimable.size,
                key = ClaimableItemKeyProvider({ (it as RewardItem).attemptId }, claimable),
                contentType = ClaimableItemContentTypeProvider({ null }, claimable)
            ) { index -> claimableContent(this, index) }
        }

        // Claimed rewards always come after the claimable ones.
        if (claimed.isNotEmpty()) {
            item { SectionTitle("Claimed Rewards") }
            items(
                claimed.size,
                key = ClaimedItemKeyProvider({ (it as RewardItem).attemptId }, claimed),
                contentType = ClaimedItemContentTypeProvider({ null }, claimed)
            ) { index -> claimedContent(this, index) }
        }
    }
}

/**
 * A full-width card whose content is a shared composable that reads no reward data.
 */
@Composable
fun EmptyRewardsCard() {
    Card(
        modifier = Modifier.fillMaxWidth(),
        content = ComposableSingletonsRewardsScreen.emptyRewardsCardContent
    )
}

/**
 * One reward: its adventure, the prize and a claim button that shows progress while claiming and
 * is disabled once claimed. Tapping the card calls onItemClick.
 */
@Composable
fun RewardCard(
    item: RewardItem,
    isClaiming: Boolean,
    onClaimClick: () -> Unit,
    onItemClick: () -> Unit
) {
    // A tap anywhere on the card runs onItemClick; the claim button inside it handles its own
    // click.
    Card(
        modifier = Modifier
            .fillMaxWidth()
            .clickable(onClick = onItemClick)
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp)
        ) {
            Text(item.qwestTitle, style = MaterialTheme.typography.titleMedium, fontWeight = FontWeight.Bold)
            Text(item.reward.title, fontWeight = FontWeight.SemiBold)
            // A null or blank description adds no line. For example, "  " is hidden.
            item.reward.description?.takeIf { it.isNotBlank() }?.let { Text(it) }
            // A null pointValue adds no line; 50 shows as "50 points".
            item.reward.pointValue?.let { Text("$it points") }
            item.claimedAt?.let {
                Text(
                    "Claimed $it",
                    style = MaterialTheme.typography.bodySmall,
                    color = MaterialTheme.colorScheme.onSurfaceVariant
                )
            }
            // Enabled only for an unclaimed reward with no claim in progress, so a second tap
            // can't start another claim while one is running.
            Button(
                onClick = onClaimClick,
                enabled = !item.claimed && !isClaiming,
                modifier = Modifier.fillMaxWidth()
            ) {
                Text(
                    when {
                        // isClaiming is checked first, so the label reads "Claiming..." even if
                        // the item is already marked claimed.
                        isClaiming -> "Claiming..."
                        item.claimed -> "Claimed"
                        else -> "Claim Reward"
                    }
                )
            }
        }
    }
}
