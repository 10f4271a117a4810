/*
 * Receives a daily alarm broadcast, works out which transit, portal-dream, pair and season alerts
 * are due for the subscriber's own chart, and posts up to four notifications, each opening a
 * different screen. Any other broadcast only re-arms or cancels the alarm according to the
 * TransitAlerts settings. The work runs on a background thread under goAsync, and the receiver
 * result is finished in a finally block even if the calculation throws. The companion's schedule
 * builds the alarm PendingIntent with request code 0, so its cancel and set calls target the same
 * alarm.
 */
package ru.talnolor.app

import android.Manifest
import android.app.AlarmManager
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.core.content.ContextCompat
import hd.app.data.Account
import hd.app.data.Engine
import hd.app.data.MyChart
import hd.app.data.Purchases
import hd.app.data.Storage
import hd.app.data.TransitAlerts
import hd.app.theme.Platform
import kotlin.concurrent.thread

/**
 * Ежедневный будильник: присылает подписчику уведомления о транзитах «Моей карты», портальных снах,
 * транзитах пары и начале сезона.
 */
class TransitAlarm : BroadcastReceiver() {
    override fun onReceive(context: Context, intent: Intent) {
        val app = context.applicationContext
        // Installs the platform only when it is not installed yet, before the settings and engine
        // calls below run.
        if (!Platform.installed) Platform.install(AndroidPlatform(app))

        // Любое другое действие — только заново завести будильник по настройкам.
        if (intent.action != ACTION) {
            // takeIf gives null when alerts are disabled, which makes schedule cancel the alarm;
            // catchUp keeps its default of true, so the time comes from nextRun().
            schedule(app, TransitAlerts.hour.takeIf { TransitAlerts.enabled })
            return
        }

        // Расчёт идёт в фоновом потоке, ресивер держится открытым до его конца.
        val result = goAsync()
        thread {
            try {
                if (TransitAlerts.enabled) {
                    notify(app)
                    // catchUp is false here, so the next run is taken from nextAt(hour) rather
                    // than nextRun(); when alerts are disabled the alarm is not re-armed.
                    schedule(app, TransitAlerts.hour, false)
                }
            } finally {
                result.finish()
            }
        }
    }

    private fun notify(context: Context) {
        Account.load()
        val saved = Storage.load()
        // Without an own chart or an active subscription the run ends silently.
        val chart = Purchases.me(saved) ?: return
        if (!Purchases.subscribedFor(chart)) return
        val partner = MyChart.partnerAmong(saved)
        val natal = Engine.chart(chart.moment.instant)
        // Due items are computed from the natal chart, the dream chart and, when a partner exists,
        // the partner's chart; each item carries a pair value and a dream flag.
        val due = TransitAlerts.due(
            natal,
            Engine.dream(chart.moment.instant),
            partner?.let { Engine.chart(it.moment.instant) },
        )
        val season = TransitAlerts.seasonDue(natal)
        // Returning here skips both the permission check and channel creation when nothing is due.
        if (due.isEmpty() && season == null) return
        if (!allowed(context)) return
        channel(context)

        // Свои транзиты — без пары и без снов.
        val mine = due.filter { it.pair == null && !it.dream }
        if (mine.isNotEmpty()) {
            val (title, lines) = TransitAlerts.message(mine)
            show(
                context, NOTE_ID, title, lines,
                Intent(context, MainActivity::class.java).putExtra("open_transits", true),
            )
        }
        // Portal items are selected by the dream flag alone, so an item that is both a dream and a
        // pair item appears in both notifications.
        val portals = due.filter { it.dream }
        if (portals.isNotEmpty()) {
            val (title, lines) = TransitAlerts.dreamMessage(portals, natal.authority)
            show(
                context, PORTAL_NOTE_ID, title, lines,
                Intent(context, MainActivity::class.java).putExtra("open_portals", true),
            )
        }
        val pair = due.filter { it.pair != null }
        // Pair items are dropped when there is no partner, since the message needs the partner's
        // name.
        if (pair.isNotEmpty() && partner != null) {
            val (title, lines) = TransitAlerts.pairMessage(pair, chart.name, partner.name)
            show(
                context, PAIR_NOTE_ID, title, lines,
                Intent(context, MainActivity::class.java).putExtra("open_pair_transits", true),
            )
        }

        // Сезон — после транзитов; отмечаем, что о нём уже сказано.
        if (season != null) {
            val (profile, hours) = season
            val (title, lines) = TransitAlerts.seasonMessage(natal, profile, hours)
            show(
                context, SEASON_NOTE_ID, title, lines,
                Intent(context, MainActivity::class.java).putExtra("open_season", profile.pattern.first),
            )
            // The season is marked as told only after its notification has been posted.
            TransitAlerts.seasonTold(profile)
        }
    }

    private fun show(context: Context, id: Int, title: String, lines: List<String>, intent: Intent) {
        // The notification id doubles as the request code, so each of the four notifications keeps
        // its own PendingIntent; FLAG_UPDATE_CURRENT replaces the extras when it is posted again.
        val pending = PendingIntent.getActivity(
            context, id,
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
        )
        val note = NotificationCompat.Builder(context, CHANNEL)
            .setSmallIcon(R.mipmap.ic_launcher_monochrome)
            .setContentTitle(title)
            .setContentText(lines.first())
            .setStyle(NotificationCompat.BigTextStyle().bigText(lines.joinToString("\n")))
            // На открытие — в тот экран, о котором сказано в уведомлении.
            .setContentIntent(pending)
            .setAutoCancel(true)
            .build()
        NotificationManagerCompat.from(context).notify(id, note)
    }

    companion object {
        const val ACTION = "ru.talnolor.app.TRANSITS"
        /**
         * Distinct ids mean a new post replaces only the earlier notification of the same
         * category.
         */
        private const val NOTE_ID = 1
        private const val PORTAL_NOTE_ID = 3
        private const val PAIR_NOTE_ID = 2
        private const val SEASON_NOTE_ID = 4
        private const val CHANNEL = "transits"

        /**
         * [hour] равен null — снять будильник; иначе завести ближайший запуск.
         * При [catchUp] время берётся из `nextRun()`, иначе — следующий [hour].
         */
        fun schedule(context: Context, hour: Int?, catchUp: Boolean = true) {
            val am = context.getSystemService(AlarmManager::class.java)
            val pending = PendingIntent.getBroadcast(
                context, 0,
                Intent(context, TransitAlarm::class.java).setAction(ACTION),
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
            )
            am.cancel(pending)
            if (hour == null) return
            am.setAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, (if (catchUp) TransitAlerts.nextRun() else TransitAlerts.nextAt(hour)).toEpochMilli(), pending)
        }

        /**
         * Below API 33 posting needs no runtime permission, so only newer systems check
         * POST_NOTIFICATIONS.
         */
        fun allowed(context: Context): Boolean =
            Build.VERSION.SDK_INT < 33 || ContextCompat.checkSelfPermission(context, Manifest.permission.POST_NOTIFICATIONS) == PackageManager.PERMISSION_GRANTED

        private fun channel(context: Context) {
            val nm = context.getSystemService(NotificationManager::class.java)
            // Repeated calls with the same channel id do not create a second channel, so this runs
            // on every notifying pass.
            nm.createNotificationChannel(
                NotificationChannel(CHANNEL, "Транзиты", NotificationManager.IMPORTANCE_DEFAULT)
                    .apply { description = "Когда транзит определяет открытый центр «Моей карты», начинается ваш сезон или меняется ваша пара" },
            )
        }
    }
}
