/*
 * Supplies Android implementations for the PlatformBits interface: device and build info from
 * Build and PackageManager, files under the app's files and cache directories, and bitmaps loaded
 * from classloader resources. Alert permission and scheduling go through TransitAlarm, with the
 * externally set asker handling the prompt, while analytics calls are forwarded to Ads. The text
 * encryption key lives in AndroidKeyStore and is created on first request under a lock on this
 * instance.
 */
package ru.talnolor.app

import android.content.Context
import android.content.pm.ApplicationInfo
import android.graphics.BitmapFactory
import android.os.Build
import android.security.keystore.KeyGenParameterSpec
import android.security.keystore.KeyProperties
import android.security.keystore.KeyProperties.BLOCK_MODE_GCM
import android.security.keystore.KeyProperties.ENCRYPTION_PADDING_NONE
import android.security.keystore.KeyProperties.PURPOSE_DECRYPT
import android.security.keystore.KeyProperties.PURPOSE_ENCRYPT
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.painter.BitmapPainter
import androidx.compose.ui.graphics.painter.Painter
import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.Density
import androidx.core.content.pm.PackageInfoCompat
import hd.app.theme.PlatformBits
import java.io.File
import java.security.KeyStore
import javax.crypto.KeyGenerator
import javax.crypto.SecretKey

/**
 * Android-реализация [PlatformBits]: шрифты, значки, версия, каталог данных, алерты,
 * аналитика и ключ шифрования текстов.
 */
class AndroidPlatform(private val context: Context) : PlatformBits {

	/** Запрос разрешения на алерты у пользователя; задаётся снаружи (нужна Activity). Без него — отказ. */
	var asker: (((Boolean) -> Unit) -> Unit)? = null

	/**
	 * A package name ending in .bench counts as debuggable even when the manifest flag is off.
	 */
	override val debuggable get() =
		(context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0 || context.packageName.endsWith(".bench")

	/**
	 * The getter calls mkdirs on every access, so callers can write into the hd directory without
	 * creating it first.
	 */
	override val dataDir: File get() = File(context.filesDir, "hd").apply { mkdirs() }

	override val deviceName get() = listOf(Build.MANUFACTURER.uppercase(), Build.MODEL).joinToString(" ")

	override val osVersion get() = Build.VERSION.RELEASE

	override val model get() = deviceName

	/**
	 * Any failure of the lookup yields null rather than an exception; for example, versionName 1.2
	 * with version code 34 gives "1.2 (сборка 34)".
	 */
	override val version: String? get() = runCatching {
		val info = context.packageManager.getPackageInfo(context.packageName, 0)
		"${info.versionName} (сборка ${PackageInfoCompat.getLongVersionCode(info)})"
	}.getOrNull()

	override fun icon(resource: String, density: Density): Painter? {
		// The resource name gets .png appended and is looked up on the classloader; a missing
		// resource or an undecodable stream both end in null.
		val bitmap = javaClass.classLoader?.getResourceAsStream("$resource.png")
			?.use { BitmapFactory.decodeStream(it) } ?: return null
		return BitmapPainter(bitmap.asImageBitmap())
	} // icon

	override fun font(path: String, bytes: ByteArray, weight: FontWeight): Font {
		val file = File(context.cacheDir, "fonts/${path.substringAfterLast('/')}")
		// Cached fonts are named by the last path segment only and reused when their length equals
		// bytes.size, so repeated calls skip the write.
		if (!file.isFile || file.length() != bytes.size.toLong()) {
			file.parentFile?.mkdirs()
			file.writeBytes(bytes)
		}
		return Font(file, weight)
	} // font

	override val alerts get() = true

	override val oauth get() = true

	// запрос разрешения — через asker; если он не задан — false.
	override fun askAlertPermission(done: (Boolean) -> Unit) {
		// Copied to a local so the null check and the call see the same value.
		val asker = asker
		// A permission that is already granted returns true without prompting; with no asker set
		// the answer is false.
		if (TransitAlarm.allowed(context)) done(true) else if (asker != null) asker(done) else done(false)
	} // askAlertPermission

	// планирует алерты через TransitAlarm на заданный час.
	override fun scheduleAlerts(hour: Int?) = TransitAlarm.schedule(context, hour)

	// разрешение аналитики — передаётся в Ads.allow.
	override fun ads(allowed: Boolean) = Ads.allow(context, allowed)

	// событие AppMetrica, если она запущена.
	override fun adsEvent(name: String) = Ads.event(name)

	/** Ключ шифрования текстов в AndroidKeyStore; создаётся при первом обращении, под блокировкой. */
	override fun textKey(): SecretKey = synchronized(this) {
		// load(null) must run before the AndroidKeyStore can be queried.
		val store = KeyStore.getInstance("AndroidKeyStore").apply { load(null) }
		(store.getKey(TEXT_KEY, null) as? SecretKey) ?: let {
			// Builds an AES-256 GCM key without padding, usable for both encryption and
			// decryption; generateKey stores it under TEXT_KEY, so later calls find it through
			// getKey.
			val spec = KeyGenParameterSpec.Builder(TEXT_KEY, PURPOSE_ENCRYPT or PURPOSE_DECRYPT)
				.setBlockModes(BLOCK_MODE_GCM)
				.setEncryptionPaddings(ENCRYPTION_PADDING_NONE)
				.setKeySize(256)
				.build()
			KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, "AndroidKeyStore")
				.apply { init(spec) }.generateKey()
		}
	}

} // AndroidPlatform
