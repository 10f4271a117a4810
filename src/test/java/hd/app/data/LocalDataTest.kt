/*
 * Exercises the data layer against a temporary folder that a test platform is installed on before
 * each test. Storage seeds the famous charts and their folder once, purchases open only a live one
 * matching the chart, sealed free and paid text files merge with paid texts overriding, the
 * telemetry queue is trimmed to its newest lines, and city search rejects a query with no letters.
 */
package hd.app.data

import hd.app.theme.Platform
import hd.app.theme.TestPlatform
import hd.app.theme.seal
import hd.engine.TimeResolution
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.LocalTime
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

/** The data layer on one device's data folder, without a server. */
class LocalDataTest {
    @get:Rule val tmp = TemporaryFolder()
    private lateinit var dir: File

    /**
     * Each test gets a fresh folder, so files written by one test never reach another.
     */
    @Before fun install() { dir = tmp.newFolder(); Platform.install(TestPlatform(dir)) }

    private val anna = SavedChart("c1", "Анна", LocalDate.of(1990, 5, 1), LocalTime.of(8, 30), City("Москва", "Россия", "Europe/Moscow"), "f1", owner = 7)

    @Test fun storageKeepsChartsAndFoldersAndSeedsFamousOnce() {
        val famous = Resources.text("famous/famous.tsv")!!.lines().filter { it.isNotBlank() }.map { it.substringBefore('\t') }
        Storage.save(listOf(anna)); Storage.saveFolders(listOf(Folder("f1", "Семья", 7)))
        // The famous folder is appended after the user's own folders.
        assertEquals(listOf(Folder("f1", "Семья", 7), Folder(Storage.FAMOUS_ID, "Известные люди")), Storage.loadFolders())
        // The user's charts come first, followed by the famous ones in the order of the first
        // column of famous.tsv.
        assertEquals(listOf(anna.id) + famous, Storage.load().map { it.id })
        assertEquals(anna, Storage.load().first())
        // famous charts the user deleted are not seeded again
        Storage.save(listOf(anna)); Storage.loadFolders()
        assertEquals(listOf(anna), Storage.load())
    }

    /**
     * The purchase list is replaced through its non-public setter, by reflection.
     */
    private fun purchases(vararg p: Purchase) =
        Purchases::class.java.getDeclaredMethod("setList", List::class.java).run { isAccessible = true; invoke(Purchases, p.toList()) }

    @Test fun onlyALivePurchaseOpensAndOnlyTheChartItFits() {
        // 00:30 on 1 April 1981 never happened in Moscow: the moment moves to 01:00, the same day
        val me = SavedChart("m", "Я", LocalDate.of(1981, 4, 1), LocalTime.of(0, 30), City("Москва", "", "Europe/Moscow"))
        assertEquals(TimeResolution.SKIPPED, me.moment.resolution)
        assertFalse(Purchases.open(Shown.Chart(me)))
        // The purchase is bound to this chart's id, instant and offset in minutes, and stays valid
        // for a day.
        val sub = Purchase(1, "subscription", me.id, me.moment.instant, me.moment.offset.totalSeconds / 60,
            until = Instant.now().plusSeconds(86_400), created = Instant.now())
        try {
            purchases(sub)
            assertTrue(Purchases.open(Shown.Chart(me)))
            // The same purchase does not open a chart with another id.
            assertFalse(Purchases.open(Shown.Chart(me.copy(id = "other"))))
            // An expiry one second in the past is no longer live.
            purchases(sub.copy(until = Instant.now().minusSeconds(1)))
            assertFalse(Purchases.open(Shown.Chart(me)))
            assertNull(Purchases.purchaseFor(null))
        } finally { purchases() }
    }

    @Test fun paidTextsJoinTheFreeOnesOnlyWhenOpen() {
        val store = File(dir, "texts2").apply { mkdirs() }
        // Each part is sealed by the current platform before it is written, as the text store
        // reads it.
        fun part(name: String, json: String) = File(store, name).writeBytes(Platform.current.seal(json.toByteArray()))
        part("test.merge.free.bin", """{"revision":1,"texts":{"a":"free a","b":"free b"}}""")
        part("test.merge.paid.bin", """{"revision":1,"texts":{"b":"paid b","c":"paid c"}}""")
        assertEquals(mapOf("a" to "free a", "b" to "free b"), TextStore.blocking("test.merge", false, null).toMap())
        // When open, paid texts override free ones on a shared key, as with b here.
        assertEquals(mapOf("a" to "free a", "b" to "paid b", "c" to "paid c"), TextStore.texts("test.merge", true))
    }

    @Test fun telemetryQueueKeepsTheNewest500() {
        Telemetry.persist()
        val queue = File(dir, "telemetry-queue.jsonl")
        queue.writeText("old0\nold1\nold2\n")
        // The file's 3 old lines plus 501 events make 504 in all; keeping the newest 500 drops the
        // old lines and e0, leaving e1 to e500.
        repeat(501) { Telemetry.event("e$it") }
        Telemetry.persist()
        val lines = queue.readLines().filter { it.isNotBlank() }
        assertEquals(500, lines.size)
        assertTrue(lines.first().contains("\"e1\"") && lines.last().contains("\"e500\""))
    }

    @Test fun citySearchIgnoresAQueryWithNoLetters() {
        assertTrue(Cities.search("Мос").isNotEmpty())
        // A query of only spaces and punctuation returns an empty list, while a real prefix finds
        // cities.
        assertEquals(emptyList<City>(), Cities.search(" -,."))
    }
}
