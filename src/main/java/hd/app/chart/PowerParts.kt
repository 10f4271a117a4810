package hd.app.chart

/**
 * Teile einer Kraft: exits = Tor-Ausgänge, path = Weg, voices = Stimmen,
 * apart = getrennte Teile, mind = Mind-Verbindung.
 * kind = "direct", wenn alle Ausgänge in DIRECT_EXITS liegen, "detour", wenn
 * keiner darin liegt, sonst "both".
 */
class PowerParts(
    val exits: List<String>,
    val path: List<String>,
    val voices: List<String>,
    val apart: List<String>,
    val mind: Boolean,
) {
    val kind: String
        get() {
            val d = exits.any { it in DIRECT_EXITS }
            val r = exits.any { it !in DIRECT_EXITS }
            // Empty exits set neither flag and give "direct". Exits a and b, with only a in
            // DIRECT_EXITS, give "both".
            return if (r) { if (d) "both" else "detour" } else "direct"
        }
}
