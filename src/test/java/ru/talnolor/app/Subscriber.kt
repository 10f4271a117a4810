package ru.talnolor.app

import hd.app.data.Close
import hd.app.data.Purchase
import hd.app.data.Purchases
import hd.app.data.SavedChart
import java.time.Instant

/** Test code alone sets up a purchase: a live subscription on [me] and [close] as its close person (null: none). */
internal fun subscribe(me: SavedChart?, close: SavedChart? = null) {
    val now = Instant.now()
    fun minutes(c: SavedChart) = c.moment.offset.totalSeconds / 60
    val list = me?.let { listOf(Purchase(1, "subscription", it.id, it.moment.instant, minutes(it), until = now.plusSeconds(86_400), created = now)) }
    Purchases::class.java.getDeclaredMethod("setList", List::class.java).run { isAccessible = true; invoke(Purchases, list.orEmpty()) }
    Purchases::class.java.getDeclaredMethod("setClose", Close::class.java)
        .run { isAccessible = true; invoke(Purchases, close?.let { Close(it.id, it.moment.instant, minutes(it), now, now) }) }
}
