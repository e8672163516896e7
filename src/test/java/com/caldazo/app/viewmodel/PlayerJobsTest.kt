package com.caldazo.app.viewmodel

import com.caldazo.app.TestBackend
import com.caldazo.app.TestBackend.await
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PlayerJobsTest {
    @Before fun setUp() {
        TestBackend.fresh()
        TestBackend.signIn("riley")
    }

    @Test fun loadProfileFillsProfilePointsAndBadges() {
        val vm = ProfileViewModel()
        vm.loadProfile()
        await({ vm.isLoading.value }) { !it && vm.profile.value != null }
        assertEquals("riley", vm.profile.value!!.user.username)
        assertEquals(1, vm.profile.value!!.stats.completedAdventures)
        assertEquals(40, vm.qwestPointHistory.value!!.balance.availableQwestPoints)
        assertEquals("Harbor Explorer", vm.badges.value.single().badge.name)
    }

    @Test fun deleteAccountNeedsThePassword() {
        val vm = ProfileViewModel()
        var deleted = false
        vm.deleteAccount("wrong") { deleted = true }
        assertEquals("Password is incorrect.", await({ vm.deleteAccountError.value }))
        vm.deleteAccount("riley-pass-1") { deleted = true }
        await({ deleted }) { it }
        val login = LoginViewModel().apply { login("riley", "riley-pass-1") }
        assertEquals("Invalid username or password.", await({ login.errorMessage.value }))
    }

    @Test fun exploreLoadsQwestsAndNearbyOnesByDistance() {
        val vm = ExploreViewModel()
        assertEquals(4, await({ vm.qwests.value }) { it.isNotEmpty() }.size)
        vm.loadNearbyQwests(43.6566, -70.2480, 5)
        val nearby = await({ vm.nearbyQwests.value }) { it.isNotEmpty() }
        assertEquals(listOf(1, 3, 2), nearby.map { it.id })
        assertEquals("Custom House Wharf", nearby.first().nearestLocation!!.title)
        assertEquals(4, nearby[1].nearbyLocationCount)
    }

    @Test fun engagementTogglesFollowTheServer() {
        val vm = QwestEngagementViewModel()
        vm.refresh()
        await({ vm.savedQwests.value }) { it.isNotEmpty() }
        val explore = ExploreViewModel()
        val qwests = await({ explore.qwests.value }) { it.isNotEmpty() }
        vm.toggleFavorite(qwests.first { it.id == 2 })
        assertEquals(2, await({ vm.favoriteCounts.value[2] }) { it == 2 })
        assertTrue(2 in vm.favoritedQwestIds.value)
        vm.toggleSaved(qwests.first { it.id == 3 })
        await({ vm.savedQwestIds.value }) { 3 !in it }
        assertTrue(vm.savedQwests.value.none { it.id == 3 })
    }

    @Test fun reportIsSentOnceWhileUnresolved() {
        val vm = QwestReportViewModel()
        vm.submitReport(1, "inaccurate_information", "The lamp is gone")
        assertEquals("Thank you. Our team will review this Qwest.", await({ vm.successMessage.value }))
        vm.submitReport(1, "other", "")
        assertEquals("You already have an unresolved report for this Qwest.", await({ vm.error.value }))
    }

    @Test fun claimRewardMarksItClaimed() {
        val vm = RewardsViewModel()
        vm.loadRewards()
        assertFalse(await({ vm.rewards.value }) { it.isNotEmpty() }.single().claimed)
        vm.claimReward(1)
        assertEquals("Reward claimed: Free coffee at Dockside Cafe.", await({ vm.message.value }))
        await({ vm.rewards.value }) { it.singleOrNull()?.claimed == true }
    }
}
