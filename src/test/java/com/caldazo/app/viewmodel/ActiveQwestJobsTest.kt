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
class ActiveQwestJobsTest {
    private val vm = ActiveQwestViewModel()

    @Before fun setUp() {
        TestBackend.fresh()
        TestBackend.signIn("riley")
    }

    private fun checkIn(latitude: Double, longitude: Double) =
        vm.lastCheckIn.value.let { before ->
            vm.checkIn(latitude, longitude)
            await({ vm.lastCheckIn.value }) { it != null && it !== before && !vm.isLoading.value }!!
        }

    @Test fun linearQwestChecksInStopByStopUntilComplete() {
        vm.startQwest(1)
        val stops = await({ vm.stops.value }) { it.isNotEmpty() }
        val far = checkIn(43.70, -70.2480)
        assertFalse(far.success)
        assertTrue(far.distanceFeet > far.allowedRadiusFeet)
        assertEquals(stops[0].id, vm.attempt.value!!.currentStop!!.id)
        stops.forEach { checkIn(it.latitude, it.longitude) }
        assertTrue(vm.lastCheckIn.value!!.qwestCompleted)
        assertEquals("completed", vm.attempt.value!!.status)
    }

    @Test fun openCollectionFinishesOnceEnoughAreCollected() {
        vm.startQwest(3)
        val stops = await({ vm.stops.value }) { it.isNotEmpty() }
        checkIn(stops[0].latitude, stops[0].longitude)
        assertFalse(vm.attempt.value!!.completionAvailable)
        checkIn(stops[1].latitude, stops[1].longitude)
        assertTrue(vm.attempt.value!!.completionAvailable)
        vm.finishOpenCollection()
        assertEquals("completed", await({ vm.attempt.value!!.status }) { it == "completed" })
    }
}
