package hd.engine

import java.time.Instant

/**
 * Строит карту дремы для даты рождения: дата дремы считается через
 * [DreamDate.solve], долготы обеих дат берутся из одной [Ephemeris].
 */
object DreamRaveBuilder {

    /**
     * Converts the instant to a Julian day and delegates, so both overloads give the same chart
     * for one moment.
     */
    fun of(ephemeris: Ephemeris, birth: Instant): DreamChart =
        of(ephemeris, Julian.of(birth))

    fun of(ephemeris: Ephemeris, birthJd: Double): DreamChart {
        // The dream date comes from the same ephemeris as both longitude sets.
        val dreamJd = DreamDate.solve(ephemeris, birthJd)
        return DreamChart(
            personality = ephemeris.longitudes(birthJd),
            design = ephemeris.longitudes(dreamJd),
            birthJd = birthJd,
            designJd = dreamJd,
        )
    }
}
