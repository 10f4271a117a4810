/*
 * Checks that Ads starts AppMetrica only when analytics is allowed and the app is not debuggable.
 * Events must be recorded only after that start, and withdrawing permission must stop sending. The
 * test reads the fields AppMetrica records: activated config, tracked application, events and the
 * sending flag.
 */
package ru.talnolor.app

import android.content.pm.ApplicationInfo
import io.appmetrica.analytics.AppMetrica
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AdsTest {

    @Test
    fun startsOnlyInAReleaseBuildOfThisPackage() {
        val app = RuntimeEnvironment.getApplication()
        // Earlier tests in this JVM may have started it: each run starts afresh.
        ReflectionHelpers.setStaticField(Ads::class.java, "started", false)
        AppMetrica.activated = null
        AppMetrica.events.clear()
        // With the debuggable flag set, allow(true) must neither activate nor pass the event on.
        app.applicationInfo.flags = app.applicationInfo.flags or ApplicationInfo.FLAG_DEBUGGABLE
        Ads.allow(app, true)
        Ads.event("debug")
        assertNull(AppMetrica.activated)
        assertEquals(emptyList<String>(), AppMetrica.events)

        // Clearing the flag makes this a release-like build, so the same calls now take effect.
        app.applicationInfo.flags = app.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE.inv()
        Ads.allow(app, true)
        Ads.event("Карта построена")
        val config = AppMetrica.activated!!
        // Location tracking, crash reporting and native crash reporting must all be off in the
        // activation config.
        assertFalse(config.locationTracking || config.crashReporting || config.nativeCrashReporting)
        assertSame(app, AppMetrica.tracked)
        assertEquals(listOf("Карта построена"), AppMetrica.events)
        // Withdrawing permission leaves AppMetrica not sending.
        Ads.allow(app, false)
        assertFalse(AppMetrica.sending)
    }
}
