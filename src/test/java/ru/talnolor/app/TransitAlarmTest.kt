/*
 * Checks that the daily transit alarm posts a notification only while a subscription is live. The
 * test sets up the keystore and platform and picks a chart whose transits begin before the next
 * run. It fires the alarm once without a purchase and once with one. It then looks for a
 * notification that opens MainActivity on the transits.
 */
package ru.talnolor.app

import android.Manifest
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import hd.app.data.City
import hd.app.data.Engine
import hd.app.data.SavedChart
import hd.app.data.Storage
import hd.app.data.TransitAlerts
import hd.app.theme.Platform
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.talnolor.keystore.AndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class TransitAlarmTest {
    private val app = RuntimeEnvironment.getApplication()
    private val notes = shadowOf(app.getSystemService(NotificationManager::class.java))

    /** The daily alarm as the system sends it, waited for to its end. */
    private fun fire() {
        val intent = Intent(TransitAlarm.ACTION)
        val receiver = shadowOf(app).getReceiversForIntent(intent).single()
        app.sendBroadcast(intent)
        shadowOf(Looper.getMainLooper()).idle()
        // The broadcast is delivered when the main looper idles. The future completes only when
        // the receiver finishes its pending result, so the test waits up to 60 seconds for any
        // work still running.
        shadowOf(shadowOf(receiver).originalPendingResult).future.get(60, TimeUnit.SECONDS)
    }

    @Test
    fun postsTheTransitNotificationToASubscriberOnly() {
        AndroidKeyStore.install()
        Platform.install(AndroidPlatform(app))
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        // The run at this hour covers the next 24 hours: a chart with a transit due in them, whatever the day.
        TransitAlerts.set(centers = true, gaps = true, hour = LocalTime.now().hour)
        val until = TransitAlerts.nextAt(TransitAlerts.hour, Instant.now().plusSeconds(60))
        // Steps 71 days and 7 hours at a time from 1 January 1950; for example, it = 1 gives 13
        // March 1950 at 7:00. Keeps the first chart with an onset in the window, and first throws
        // if none of the 300 charts has one.
        val me = (0L until 300L).map { SavedChart("me", "Я", LocalDate.of(1950, 1, 1).plusDays(it * 71), LocalTime.of((it * 7 % 24).toInt(), 0), City("Москва", "", "Europe/Moscow")) }
            .first { TransitAlerts.onsets(Engine.chart(it.moment.instant), Instant.now(), until).isNotEmpty() }
        Storage.save(listOf(me))
        fire()
        assertEquals(0, notes.size())
        subscribe(me)
        try {
            fire()
        } finally { subscribe(null) }
        val open = notes.allNotifications.map { shadowOf(it.contentIntent).savedIntent }
        assertTrue(open.any { it.component?.className == MainActivity::class.java.name && it.getBooleanExtra("open_transits", false) })
    }
}
