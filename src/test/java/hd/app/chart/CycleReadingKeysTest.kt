/*
 * Builds small charts straight from gate.line numbers and checks the keys and texts that the lunar
 * and solar cycle readings derive from them. The natal chart is the base of every test, and the
 * lunar, previous and year charts are set against it. The lunar part checks channels, meetings,
 * month-to-month changes and text keys, and then the stage words chosen for a moment. The solar
 * part reads the year chart's nodes into two roads and checks their keys, their touches by
 * section, and how the road, closing and phrase texts are put together from whichever keys a text
 * map holds.
 */
package hd.app.chart

import hd.engine.Chart
import hd.engine.CycleKind
import hd.engine.Longitudes
import hd.engine.Planet
import hd.engine.Planet.MOON
import hd.engine.Planet.NORTH_NODE
import hd.engine.Planet.SUN
import hd.engine.Wheel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** Which texts the lunar and solar readings pick, on charts placed gate by gate. */
class CycleReadingKeysTest {

    /** Planet to gate.line on each side; Earth and the south node fall in the opposite gates. */
    private fun chart(p: Map<Planet, Double>, d: Map<Planet, Double>): Chart {
        // The tenths digit is the line: 34.2 gives 342 modulo 10, which is 2, and rounding absorbs
        // float error; adding 0.05 places the point inside that line, not on its border.
        fun lon(m: Map<Planet, Double>) = Longitudes(m.mapValues { (_, gl) ->
            Wheel.lineStart(gl.toInt(), Math.round(gl * 10 % 10).toInt()) + 0.05
        })
        // The first map is the personality side and the second the design side, as the year
        // chart's comment confirms.
        return Chart(lon(p), lon(d))
    }

    // gates 34 20 13 7 8 | 25 46 61 62 14: sacral-throat only, a manifesting generator, profile 2/6
    private val natal = chart(mapOf(SUN to 34.2, NORTH_NODE to 13.1, MOON to 8.4), mapOf(SUN to 25.6, NORTH_NODE to 61.3, MOON to 14.1))

    @Test
    fun lunarReadingMeetingsChangesAndKeys() {
        val lunar = chart(mapOf(SUN to 34.4, NORTH_NODE to 5.1), mapOf(SUN to 10.1, NORTH_NODE to 5.2))
        val previous = chart(mapOf(SUN to 57.3, NORTH_NODE to 1.1), mapOf(SUN to 10.2, NORTH_NODE to 1.2))
        // These are the channels completed once the lunar chart's gates are joined with the natal
        // ones.
        assertEquals(listOf("5-15", "10-20", "10-34"), LunarStoryReading.crossChannels(natal, lunar))
        val r = LunarStoryReading.of(CycleContext(CycleKind.LUNAR_RETURN, natal, lunar, 2460000.0), previous)
        // Each meeting is given as channel key, mind gate and who meets: in 10-34 the personality
        // Sun in 34 meets the lunar design Sun in 10.
        assertEquals(listOf("10-20 20 Земля ума и Солнце тела", "10-34 34 Солнце ума и Солнце тела"),
            r.meetings.map { "${it.key} ${it.mindGate} ${it.who}" })
        // Gone channels come before new ones, and the verb and noun take singular or plural from
        // each list's size.
        assertEquals("С прошлого месяца ушли каналы 10-57, 20-57, 25-51, 34-57. Пришёл канал 5-15.", changeLine(r.gone, r.came) { it })
        // An empty list drops its clause entirely, as the next line shows for the other side.
        assertEquals("С прошлого месяца пришли каналы a, b.", changeLine(emptyList(), listOf("a", "b")) { it })
        assertEquals("С прошлого месяца ушёл канал a.", changeLine(listOf("a"), emptyList()) { it })

        val keys = LunarStoryKeys.of(r, natal)
        assertTrue(keys.containsAll(listOf(
            "cycle.axis.34 line=4 side=personality view=full", "cycle.axis.10 line=1 side=design view=full",
            "cycle.lunarlink profile=4-1 view=full", "cycle.lunarlink channel=10-20 mind=20 view=full",
            "cycle.lunarlink channel=10-34 mind=34 view=full", "cycle.lunarstory authority=sacral type=manifesting view=full",
        )))
        // NO_MEETING is absent here because the reading has meetings, whereas the year chart used
        // as a lunar one with no previous month yields it.
        assertFalse(LunarStoryKeys.NO_MEETING in keys)
        assertTrue(LunarStoryKeys.NO_MEETING in LunarStoryKeys.of(LunarStoryReading.of(CycleContext(CycleKind.LUNAR_RETURN, natal, year, 0.0), null), natal))
        // A channel item keeps the gate it belongs to, which appears in the key as mine=34.
        val channel = MineItem(MineKind.CHANNEL, hd.engine.CHANNELS.first { it.key == "20-34" }, gate = 34)
        assertEquals("cycle.mine channel=20-34 mine=34 view=full", LunarStoryKeys.mine(channel))
        assertEquals("cycle.mine gate=7 view=full", LunarStoryKeys.mine(MineItem(MineKind.OWN, gate = 7)))
    }

    @Test
    fun lunarStagesWordsAndSlots() {
        // The parameters come out sorted by name (when before year) whatever order they are passed
        // in, and view=full is appended.
        assertEquals("cycle.lunarstory when=day year=first view=full", lunarStoryKey("year" to "first", "when" to "day"))
        // The stage is chosen against a start of 100 and an end of 129.5: 98 gives week, 102 day,
        // 110 inside, 125 last and 130 past.
        assertEquals(listOf("week", "day", "inside", "last", "past"), listOf(98.0, 102.0, 110.0, 125.0, 130.0).map { LunarStoryTime.stage(it, 100.0, 129.5) })
        // solar return 1000 with its design date 912: half a year after the design, after the return, a year after the design
        assertEquals(listOf("first", "turn", "second", "overlap"), listOf(1000.0, 1100.0, 1200.0, 1300.0).map { LunarStoryTime.yearStage(it, 1000.0, 912.0) })
        // Known placeholders are filled, and unknown ones such as {нет} stay as written.
        assertEquals("с 1 мая до {нет}", LunarStoryTime("day", null, "", null, mapOf("дата" to "1 мая")).fill("с {дата} до {нет}"))
        // Only each text's first paragraph is kept, and the phrase «в этом месяце» is cut with the
        // capital letter restored, so «В этом месяце тема.» becomes «Тема.».
        assertEquals("Ум. Тело движется. Тема.",
            monthLead("Ум.\n\nещё", "Тело в этом месяце движется.\n\nещё", "В этом месяце тема.\n\nещё"))
        // The second paragraph is taken and «в нём» is removed from it.
        assertEquals("Светит Солнце", mindBody("Ось.\n\nСветит в нём Солнце"))
        // A text with a single paragraph leaves nothing after it.
        assertEquals("", afterFirstParagraph("один абзац"))
    }

    // year: personality node 1.3 (south 2.3), sun 33 / earth 19; design node 34.5 (south 20.5), sun 51 / earth 57
    private val year = chart(mapOf(SUN to 33.1, NORTH_NODE to 1.3), mapOf(SUN to 51.1, NORTH_NODE to 34.5))
    /**
     * In this reading, life is the design road and self is the personality road.
     */
    private val reading = SolarReading.of(natal, year)

    @Test
    fun solarReadingPicksAxisOrClosingNodesAndTheCentersTheYearDefines() {
        assertEquals(listOf("cycle.solar axis=20-34 side=design view=full"), reading.life.turnKeys)
        // The design north node at 34.5 gives line=5 north=34.
        assertEquals("cycle.solar line=5 north=34 side=design view=full", reading.life.roadKey)
        // The personality nodes sit in gates 2 (south) and 1 (north), so the closing keys are
        // close=2 and then close=1.
        assertEquals(listOf("cycle.solar close=2 side=personality view=full", "cycle.solar close=1 side=personality view=full"), reading.self.turnKeys)
        // g gets 1-8, 2-14, 13-33 and 25-51 (shown as 3), spleen 20-57 and 34-57, heart 25-51
        assertEquals(listOf("g" to 3, "spleen" to 2, "heart" to 1), reading.centers)
        val g = reading.ways.getValue("g")
        assertEquals(listOf("1-8", "2-14", "13-33", "25-51"), g.map { it.channel })
        // Gate 1 is the personality north node, so its note reads «с» (from the shift); gate 2 on
        // the next line is the south node, read «до». The placeholder is left unfilled in both.
        assertEquals("Путь 1-8. Ворота 1 приходят дорогой года, во взгляде, с {до_смены_осознания}. Ворота 8 ваши.", g[0].note)
        assertEquals("Путь 2-14. Ворота 2 приходят дорогой года, во взгляде, до {до_смены_осознания}. Ворота 14 ваши.", g[1].note)
        assertEquals(
            listOf("cycle.solar gate=1 node=turn side=personality view=full", "cycle.solar node=when side=personality view=full",
                "cycle.solar gate=2 line=3 node=south side=personality view=full", "cycle.solar line=3 node=how side=personality view=full",
                "cycle.solar gate=1 line=3 node=phrase side=personality view=full"),
            listOf("turn", "when", "south", "how", "phrase").map(reading.self::nodeKey),
        )
    }

    @Test
    fun solarTouchKeysBySide() {
        val k = "cycle.solar "
        // solarTouch returns keys grouped by section name; axis is empty for the personality road,
        // and role=king appears only because a role is passed.
        assertEquals(mapOf(
            "axis" to emptyList(),
            "body" to listOf(k + "line=3 node=body prof=2 side=personality view=full"),
            "differ" to listOf(k + "line=3 natal=1 node=birth side=personality view=full",
                k + "line=3 node=other prof=6 side=personality view=full", k + "line=3 node=role role=king view=full"),
            "where" to listOf(k + "centers=g node=where side=personality state=open view=full",
                k + "end=south gate=2 node=close side=personality view=full", k + "end=north gate=1 node=close side=personality view=full"),
            "pair" to listOf(k + "life=5 node=pair self=3 view=full", k + "node=time view=full"),
            "decide" to listOf(k + "authority=sacral line=3 node=decide view=full"),
        ), solarTouch(natal, reading.self, reading.life, "king"))
        // the design road lies on the natal sun axis, so no own-end text; it always decides and never pairs
        val life = solarTouch(natal, reading.life, reading.life, null)
        // Passed the design road as both the road and the life road, the function yields an axis
        // key of kind sun, two defined centres in where, and no pair keys.
        assertEquals(listOf(k + "kind=sun node=axis side=design view=full"), life["axis"])
        assertEquals(listOf(k + "centers=throat-sacral node=where side=design state=defined-defined view=full"), life["where"])
        assertEquals(listOf(k + "authority=sacral line=5 node=decide view=full"), life["decide"])
        assertEquals(emptyList<String>(), life["pair"])
    }

    @Test
    fun solarRoadEndAndPhrasesJoinWhatExists() {
        val self = reading.self
        // Having only the start text is not enough for a road, so the result is null.
        assertNull(solarRoad(self, mapOf(self.nodeKey("start") to "S")))
        val works = "W\n\n**Что не работает** X"
        val touch = mapOf("decide" to listOf("D"), "where" to listOf("F"), "differ" to listOf("none"))
        // The parts are ordered as where text (with its heading), north, the part of works before
        // «**Что не работает**», decide, and then the rest of works; touch keys with no text, like
        // none, are skipped.
        assertEquals("## Своё\nF\n\nN\n\nW\n\nDEC\n\n**Что не работает** X",
            solarRoad(self, mapOf(self.nodeKey("north") to "N", self.nodeKey("works") to works, "D" to "DEC", "F" to "## Своё\nF"), touch))
        // Without north, where or works texts, the south text and decide remain.
        assertEquals("S0\n\nDEC", solarRoad(self, mapOf(self.nodeKey("south") to "S0", "D" to "DEC"), touch))

        val texts = mapOf(
            solarKey("node" to "miss", "type" to "manifesting_generator") to "M",
            solarKey("node" to "miss", "line" to "5", "side" to "design") to "ML",
            solarKey("node" to "sign", "authority" to "sacral") to "- раз;\n  - два.\nпрочее",
            reading.life.nodeKey("phrase") to "P1", self.nodeKey("phrase") to "P2",
            solarKey("node" to "last") to "L", solarKey("node" to "main") to "G",
        )
        // List items of the sign text lose their indentation, and the line «прочее» after the list
        // is dropped.
        assertEquals("**Стержень года в двух дорогах.** P1 P2 Всё остальное в году читается по ним.\n\n" +
            "**Год идёт мимо, если** M ML\n\n**Приметы, что вы идёте верно.**\n\n- раз;\n- два.\n\nL", solarEnd(reading, natal, texts))
        // With the sign text missing, the whole ending is null.
        assertNull(solarEnd(reading, natal, texts - solarKey("node" to "sign", "authority" to "sacral")))
        assertEquals("**Год в двух фразах.** P1 P2\n\nG", solarTwoPhrases(reading, texts))
        // With either road's phrase missing, the two-phrase block is null.
        assertNull(solarTwoPhrases(reading, texts - self.nodeKey("phrase")))

        val roles = mapOf(
            solarKey("big" to "saturn", "chart" to "34.2-25.6-8.4", "suit" to "cups") to "C",
            solarKey("big" to "saturn", "suit" to "cups") to "G", solarKey("big" to "uranus", "suit" to "cups") to "U",
        )
        // A key naming the chart's personality Sun, design Sun and Moon lines (34.2-25.6-8.4) wins
        // over the generic saturn one; uranus falls back to its generic text, and chiron has none,
        // giving null.
        assertEquals(listOf("C", "U", null), listOf("saturn", "uranus", "chiron").map { solarYearRole(roles, natal, it, "cups") })
        // Text before the first «## » heading is dropped, and «### » subheadings stay inside their
        // section.
        assertEquals(listOf("A" to "a\n## S\ns", "B" to "b"), solarNodesSections("вступление\n## A\na\n### S\ns\n## B\nb"))
        // A paragraph whose value is an empty string is removed, while an unknown placeholder such
        // as {c} stays.
        assertEquals("x A\n\nz {c}", SolarTime(2024, "first", "", null, mapOf("a" to "A", "b" to "")).fill("x {a}\n\ny {b}\n\nz {c}"))
    }
}
