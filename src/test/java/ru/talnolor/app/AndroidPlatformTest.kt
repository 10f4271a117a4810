/*
 * Checks AndroidPlatform against the Robolectric application. Its data directory must be
 * filesDir/hd and exist, and its version string must come from the build. Its seal and unseal must
 * round-trip through a key that a second instance can find in the keystore. It must ask for the
 * notification permission only while that permission is not granted.
 */
package ru.talnolor.app

import android.Manifest
import hd.app.theme.seal
import hd.app.theme.unseal
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.talnolor.keystore.AndroidKeyStore

@RunWith(RobolectricTestRunner::class)
class AndroidPlatformTest {

    private val app = RuntimeEnvironment.getApplication()

    @Test
    fun givesDataDirVersionAndSealsWithTheKeystoreKey() {
        // The keystore provider must be installed before seal looks up or creates its key.
        AndroidKeyStore.install()
        val platform = AndroidPlatform(app)
        assertEquals(File(app.filesDir, "hd"), platform.dataDir)
        assertTrue(platform.dataDir.isDirectory)
        assertEquals("1.0 (сборка 1)", platform.version)
        val sealed = platform.seal("текст".toByteArray())
        // another instance finds the same key in the keystore
        assertEquals("текст", String(AndroidPlatform(app).unseal(sealed)))
    }

    @Test
    fun asksForAlertsOnlyWhileNotAllowed() {
        val platform = AndroidPlatform(app)
        val answers = mutableListOf<Boolean>()
        // With no asker set, the answer is false.
        platform.askAlertPermission { answers += it }
        platform.asker = { done -> done(true) }
        platform.askAlertPermission { answers += it }
        // Once the permission is granted, an asker that throws shows it is no longer called, and
        // the answer is true.
        platform.asker = { error("asked again") }
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        platform.askAlertPermission { answers += it }
        assertEquals(listOf(false, true, true), answers)
    }
}
