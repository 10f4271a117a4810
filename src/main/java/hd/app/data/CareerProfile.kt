/*
 * Derives, from one chart's definition and its GroupProfile, a fitness mark for each of four
 * career paths, a growth kind, hint keys and the non-channel group fields. The only output is enum
 * keys and short string keys. Every property is computed once, during construction, in declaration
 * order. Later properties read earlier ones: ways reads team, split, waChannels, waGates and
 * scale, and marks reads ways. Instances are created only through of.
 */
package hd.app.data

import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.Chart
import hd.engine.CircuitGroup
import hd.engine.GapKind
import hd.engine.Splits

/**
 * 【CareerProfile】由同一張圖 ([Chart]) 推出事業走法（自己一個 / 兩個搭夥 /
 * 小團隊 / 大規模）的合適度、體質與圖記提示。
 *
 * 類型與群組資訊取自 [GroupProfile]；本檔只發 key／資料，不含可讀字串。
 */
class CareerProfile private constructor(val chart: Chart) {

  val group = GroupProfile.of(chart)
  private val g = chart.definition
  private val type = group.typeGroup
  val split = g.splitCount
  /**
   * True when at least one group field's state is exactly "channel". upper narrows this to fields
   * that are also flagged upper.
   */
  val team = group.fields.any { it.state == "channel" }
  private val upper = group.fields.any { it.upper && it.state == "channel" }

  /**
   * Keeps WA_CHANNELS order and drops any WA channel the chart does not define.
   */
  val waChannels: List<ChannelDef> =
    WA_CHANNELS.mapNotNull { key -> g.definedChannels.firstOrNull { it.key == key } }

  /** WA 通道上已啟動、但不屬於已定義 WA 通道的閘。 */
  val waGates: Set<Int> =
    WA_CHANNELS
      .flatMap { key -> key.split("-").map { it.toInt() } }
      .filter { it in g.activeGates && waChannels.none { x -> it == x.a || it == x.b } }
      .toSet()
  private val scale = g.definedChannels.any { it.key in SCALE }

  /** 各走法的合適度；Reflector 不給走法。 */
  val ways: List<Way> =
    if (type == GroupProfile.TypeGroup.REFLECTOR) {
      emptyList()
    } else {
      // This must stay below waChannels, waGates, scale and upper. Kotlin runs initializers top to
      // bottom, so declaring it earlier would let these functions read fields that are not yet
      // set.
      listOf(alone(), pair(), small(), large())
    }

  /** 體質（依 team / wa 兩項判定）。 */
  val growth: Growth =
    when {
      // BOTH is checked first, so a chart with a team field and a WA channel never falls to TEAM
      // or WA.
      team && waChannels.isNotEmpty() -> Growth.BOTH
      team -> Growth.TEAM
      waChannels.isNotEmpty() -> Growth.WA
      else -> Growth.NONE
    }

  /** 圖記提示 key。 */
  val marks: List<String> =
    buildList {
      MARK_CHANNELS.filter { k -> g.definedChannels.any { it.key == k } }.forEach { add("channel=$it") }
      val ag = g.activeGates
      // Each gate hint fires when the gate is active but its partner gate is not. Gate 21 also
      // needs the Heart center to be undefined.
      if (45 in ag && 21 !in ag) add("gate=45")
      if (21 in ag && 45 !in ag && !g.isDefined(Center.HEART)) add("gate=21")
      if (51 in ag && 25 !in ag) add("gate=51")
      if (32 in ag && 54 !in ag) add("gate=32")
      // Only the first gap returned by Splits is inspected, and only when the definition has
      // exactly two splits.
      if (split == 2 && Splits.gaps(g).firstOrNull()?.kind == GapKind.WIDE) {
        add("split=wide")
      }
      if (SCRIPT_GATES.none(ag::contains)) add("part=noscript")
      // The isNotEmpty check matters because all() on an empty list is true, which would mark a
      // chart with no channels as individual.
      if (
        g.definedChannels.isNotEmpty() &&
        g.definedChannels.all { it.circuit.group == CircuitGroup.INDIVIDUAL }
      ) {
        add("part=individual")
      }
      // For a Reflector, ways is empty, so neither of these part hints is ever added.
      if (group.emotional && ways.any { it.path == Path.PAIR && it.mark != Mark.HARD }) {
        add("part=emotional-pair")
      }
      if (group.egoDefined && ways.any { it.path == Path.LARGE && it.mark != Mark.HARD }) {
        add("part=ego-large")
      }
    }

  /** 群組 fields 中狀態不是通道者。 */
  val allies: List<GroupProfile.Field> = group.fields.filter { it.state != "channel" }

  // ── 各走法判定 ──────────────────────────────────────────────────────

  private fun alone(): Way =
    when {
      // The type checks come before the split checks, so a Projector is HARD here whatever its
      // split count.
      type == GroupProfile.TypeGroup.PROJECTOR -> Way(Path.ALONE, Mark.HARD, null, "projector")
      type == GroupProfile.TypeGroup.MANIFESTOR -> Way(Path.ALONE, Mark.STRONG, null, "manifestor")
      team -> Way(Path.ALONE, Mark.HARD, "team", null)
      split == 2 -> Way(Path.ALONE, Mark.HARD, "split", null)
      split >= 3 -> Way(Path.ALONE, Mark.HARD, "multi", null)
      // A single split that has a WA channel falls through to MAYBE, and so does a split count of
      // 0.
      split == 1 && waChannels.isEmpty() -> Way(Path.ALONE, Mark.STRONG, "single", null)
      else -> Way(Path.ALONE, Mark.MAYBE, null, null)
    }

  private fun pair(): Way {
    // Generator 的 2-14 欄位只有半邊（狀態為單一閘）時視為 half
    val half = type == GroupProfile.TypeGroup.GENERATOR &&
      group.fields.first { it.key == "2-14" }.state in setOf("2", "14")
    return when {
      type == GroupProfile.TypeGroup.PROJECTOR -> Way(Path.PAIR, Mark.STRONG, null, "projector")
      split == 2 -> Way(Path.PAIR, Mark.STRONG, "split", null)
      half -> Way(Path.PAIR, Mark.STRONG, "half", null)
      // half is tested first, so a half Generator with 3 splits gets STRONG "half" rather than
      // HARD "multi".
      split >= 3 -> Way(Path.PAIR, Mark.HARD, "multi", null)
      else -> Way(Path.PAIR, Mark.MAYBE, null, null)
    }
  }

  private fun small(): Way =
    when (type) {
      GroupProfile.TypeGroup.PROJECTOR -> Way(Path.SMALL, Mark.STRONG, if (upper) "role" else "lead", "projector")
      GroupProfile.TypeGroup.MANIFESTOR ->
        Way(Path.SMALL, if (upper) Mark.MAYBE else Mark.HARD, null, "manifestor")
      else -> when (group.place) {
        GroupProfile.Place.GATES -> Way(Path.SMALL, Mark.MAYBE, "gates", null)
        GroupProfile.Place.FEW -> Way(Path.SMALL, Mark.HARD, "few", null)
        GroupProfile.Place.NONE -> Way(Path.SMALL, Mark.HARD, "none", null)
        else -> Way(Path.SMALL, Mark.STRONG, "team", null)
      }
    }

  private fun large(): Way {
    // A Projector that has a WA channel gets a null type. For example, with 21-45 defined the
    // result is Way(LARGE, STRONG, "wa", null).
    val ty = if (type == GroupProfile.TypeGroup.PROJECTOR && waChannels.isEmpty()) "projector" else null
    // The order sets the priority: a defined WA channel, then loose WA gates, then a scale
    // channel.
    return when {
      waChannels.isNotEmpty() -> Way(Path.LARGE, Mark.STRONG, "wa", ty)
      waGates.isNotEmpty() -> Way(Path.LARGE, Mark.MAYBE, "gates", ty)
      scale -> Way(Path.LARGE, Mark.MAYBE, "scale", ty)
      else -> Way(Path.LARGE, Mark.HARD, "none", ty)
    }
  }

  enum class Path(val key: String) { ALONE("alone"), PAIR("pair"), SMALL("small"), LARGE("large") }
  enum class Mark(val key: String) { STRONG("strong"), MAYBE("maybe"), HARD("hard") }
  enum class Growth(val key: String) { BOTH("both"), TEAM("team"), WA("wa"), NONE("none") }

  data class Way(val path: Path, val mark: Mark, val reason: String?, val type: String?)

  companion object {
    fun of(chart: Chart): CareerProfile = CareerProfile(chart)

    /** 工作事業 WA 通道 */
    val WA_CHANNELS = listOf("21-45", "2-14", "25-51", "3-60", "27-50", "6-59")
    private val SCALE = setOf("18-58", "23-43") // 大規模走法的放大通道

    // 圖記提示用的通道
    private val MARK_CHANNELS = listOf("18-58", "23-43", "20-34")
    private val SCRIPT_GATES = listOf(17, 43, 11, 62, 23, 56) // 全未啟動時標記 part=noscript
  }
}
