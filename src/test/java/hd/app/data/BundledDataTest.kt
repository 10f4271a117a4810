package hd.app.data

import hd.engine.Center
import hd.engine.Planet
import java.time.Instant
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The parsers' rules on the files shipped in src/main/resources. */
class BundledDataTest {

    @Test
    fun citySearchFindsOtherNamesAndRanksByPopulation() {
        assertEquals(listOf("Санкт-Петербург, Россия|Europe/Moscow"), Cities.search("Питер").map { "${it.label}|${it.zone}" })
        // "ё" is folded and punctuation dropped: the key of "Королёв" is "королев"
        assertEquals(listOf("Королёв"), Cities.search("королев").map { it.name })
        // two keys of one city ("алматы", "алмаата") show it once
        assertEquals(listOf("Алматы"), Cities.search("Алма").map { it.name })
        // keys sort by UTF-8 bytes, so a Latin key is found as well as a Cyrillic one
        assertEquals(listOf("Киев"), Cities.search("kyiv").map { it.name })
        // at most six, the most populous first, old names ("Свердловск", "Сталинград") included
        assertEquals(listOf("Стамбул", "Санкт-Петербург", "Екатеринбург", "Самара", "Волгоград", "Саратов"),
            Cities.search("с").map { it.name })
    }

    @Test
    fun yearStatsReadEverySectionOfTheCompactJson() {
        assertEquals(listOf(2025), GlobalStats.years)
        val y = GlobalStats.load(2025)!!
        assertEquals(2025 to 525_600L, y.year to y.charts)
        // every minute has one type, authority, definition and variable cell
        for (s in listOf("types", "authorities", "definitions", "variables")) assertEquals(s, y.charts, y.section(s).values.sum())
        // the screen reads centre keys with Center.valueOf and splits variable codes at the space
        assertEquals(Center.entries.map { it.name }.sorted(), y.section("centers").keys.sorted())
        assertTrue(y.section("variables").keys.all { Regex("D[LR]{2} P[LR]{2}").matches(it) })
        assertNull(GlobalStats.load(1999))
    }

    @Test
    fun slowPlanetGateIsTheLastEnteredAndFixingsMatchTheWorldSides() {
        val entered = Instant.parse("2025-12-05T09:18:54Z")   // Pluto's 60 -> 41 in slow/pluto.json
        assertEquals(41, SlowPlanets.gateAt(Planet.PLUTO, entered))
        assertEquals(60, SlowPlanets.gateAt(Planet.PLUTO, entered.minusSeconds(1)))
        assertNull(SlowPlanets.gateAt(Planet.PLUTO, Instant.parse("1800-01-01T00:00:00Z")))
        for (p in SlowPlanets.PLANETS) SlowPlanets.crossings(p).zipWithNext { a, b -> assertTrue(a.to == b.from && a.time < b.time) }
        // in gate 41 Pluto fixes its own 41.6 and its channel partner 30's lines, as in-world.json lists them
        val f = SlowPlanets.fixings(Planet.PLUTO, 41)
        assertEquals("[30.3, 30.4] [41.6, 30.5]", "${f.exaltation} ${f.detriment}")
        val now = OuterSides.of(Planet.PLUTO).filter { it.state == OuterSide.State.NOW }
        assertEquals(listOf("30.3", "30.4"), now.filter { it.exalted }.map { "${it.gate}.${it.line}" })
        assertEquals(setOf("41.6", "30.5"), now.filter { !it.exalted }.map { "${it.gate}.${it.line}" }.toSet())
    }

    @Test
    fun outerSidesReadEveryEntry() {
        assertEquals("2026-12-16", OuterSides.computed)
        val text = Resources.text("slow/in-world.json")!!
        assertEquals(Regex("""\{"planet"""").findAll(text).count(), OuterSides.all.size)
        val side = OuterSides.of(Planet.PLUTO).first { it.gate == 41 && it.line == 6 }
        assertEquals(OuterSide(Planet.PLUTO, 41, 6, false, OuterSide.State.NOW, 2024, 2029, until = 2029, next = 2039), side)
        // a side whose last stay lies before the tables has no years
        assertTrue(OuterSides.all.any { it.state == OuterSide.State.ABSENT && it.lastFrom == null && it.lastTo == null })
    }
}
