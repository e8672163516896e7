package com.caldazo.app

import android.content.Context
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import androidx.test.core.app.ApplicationProvider
import com.caldazo.app.network.AuthTokenStore
import com.caldazo.app.network.RetrofitClient
import com.caldazo.app.repository.QwestRepository
import com.caldazo.stubs.StubBackend
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf

/**
 * Shared setup for Robolectric tests against the stand-in backend (stubs/StubServer.kt). Seeded
 * accounts: riley / riley-pass-1 (player), bailey / bailey-pass-1 (builder, self-publishes),
 * avery / avery-pass-1 (system admin), morgan / morgan-pass-1 (agreement pending), pat / pat-pass-12
 * (unverified).
 */
object TestBackend {
    /** Starts the stand-in (before RetrofitClient is first touched), reseeds it and signs out. */
    fun fresh() {
        val url = StubBackend.start()
        StubBackend.reset()
        RetrofitClient.setBaseUrl(url)
        runBlocking {
            AuthTokenStore.initialize(ApplicationProvider.getApplicationContext())
            AuthTokenStore.clearToken()
        }
    }

    /** Signs in through the app's repository, which stores the access token. */
    fun signIn(username: String, password: String = "$username-pass-1") {
        runBlocking { QwestRepository().login(username, password) }
    }

    /** Runs the main looper (viewModelScope) until [read] gives a value [done] accepts. */
    fun <T> await(read: () -> T, done: (T) -> Boolean = { it != null }): T {
        val end = System.currentTimeMillis() + 30_000
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            val value = read()
            if (done(value)) return value
            check(System.currentTimeMillis() < end) { "Timed out waiting; last value: $value" }
            Thread.sleep(10)
        }
    }

    /** Puts the phone at a place, as the platform location service reports it. */
    fun placePhoneAt(latitude: Double, longitude: Double) {
        val manager = ApplicationProvider.getApplicationContext<Context>().getSystemService(LocationManager::class.java)
        shadowOf(manager).simulateLocation(Location(LocationManager.GPS_PROVIDER).apply {
            this.latitude = latitude
            this.longitude = longitude
            accuracy = 5f
            time = System.currentTimeMillis()
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        })
    }
}
