package ru.talnolor.app

import android.app.Application
import android.content.Context
import android.content.pm.ApplicationInfo
import io.appmetrica.analytics.AppMetrica
import io.appmetrica.analytics.AppMetricaConfig

/**
 * AppMetrica: работает только в релизной (не debuggable) сборке с пакетом ru.talnolor.app
 * и только после того, как её разрешили.
 */
object Ads {

	private const val KEY = "APPMETRICA_API_KEY"

	/**
	 * Volatile so that event on other threads sees the flag once allow has set it.
	 */
	@Volatile
	private var started = false // был ли запущен — чтобы дальше включать/выключать, не запуская заново

	/**
	 * Запускает AppMetrica, когда [allowed] = true и она ещё не запущена. Если уже запущена —
	 * включает или выключает отправку данных по [allowed].
	 */
	fun allow(context: Context, allowed: Boolean) {
		// Debuggable builds and other package names return here, so started stays false and event
		// sends nothing.
		if (KEY.isEmpty() || !release(context)) return
		when {
			// allowed=false before the first start does nothing, and AppMetrica is never
			// activated.
			allowed && !started -> {
				val config = AppMetricaConfig.newConfigBuilder(KEY)
					.withLocationTracking(false)
					.withCrashReporting(false)
					.withNativeCrashReporting(false)
					.build()
				AppMetrica.activate(context.applicationContext, config)
				(context.applicationContext as? Application)?.let { AppMetrica.enableActivityAutoTracking(it) }
				started = true
			}
			// Activation happens once per process. Later changes only toggle data sending.
			started -> AppMetrica.setDataSendingEnabled(allowed) // уже стартовал — только гасим/включаем отправку
		}
	} // allow

	/** Событие, если AppMetrica уже запущена. */
	fun event(name: String) {
		if (started) AppMetrica.reportEvent(name)
	} // event

	private fun release(context: Context): Boolean {
		val debuggable = (context.applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE) != 0
		return !debuggable && context.packageName == "ru.talnolor.app"
	} // release

}
