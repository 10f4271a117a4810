package hd.app.chart

import hd.app.data.SkyColor
import hd.app.data.SkyWindow
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** All sky windows on a day, computed off the main thread. */
internal suspend fun dayWindows(d: LocalDate?, zone: ZoneId?): List<SkyWindow> =
    withContext(Dispatchers.Default) { SkyColor.day(d!!, zone!!) }
