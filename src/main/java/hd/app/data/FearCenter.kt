/*
 * Maps three fear centers to engine centers, the key used in text keys, and a screen title.
 */
package hd.app.data

import hd.engine.Center

/** Центры страха. */
enum class FearCenter(val center: Center, val key: String, val title: String) {
    SPLEEN(Center.SPLEEN, "spleen", "Чего боится тело"),
    SOLAR(Center.SOLAR_PLEXUS, "solar", "Отчего нервничают чувства"),
    AJNA(Center.AJNA, "ajna", "О чём тревожится ум"),
}
