package hd.app.screens

import hd.app.data.GlobalStats

// ---------------------------------------------------------------------------
// Pure data builders
// ---------------------------------------------------------------------------

private const val SLICE_AHEAD = 10

/** All 16 variable codes "D<s> P<p>", with s as the outer and p as the inner loop over LL, LR, RL, RR. */
private val VARIABLE_CODES: List<String> = listOf("LL", "LR", "RL", "RR")
    .let { side -> side.flatMap { s -> listOf("LL", "LR", "RL", "RR").map { p -> "D$s P$p" } } }

/** Years covered by the global stats. */
private val STATS_YEARS: List<Int> get() = GlobalStats.years
