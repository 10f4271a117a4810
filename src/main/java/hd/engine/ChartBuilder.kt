package hd.engine

import java.time.Instant

object ChartBuilder {
    /** Чарт по моменту рождения: долготы рождения и даты дизайна. */
    fun of(ephemeris: Ephemeris, birth: Instant): Chart = of(ephemeris, Julian.of(birth))

    /** То же от юлианской даты рождения. */
    fun of(ephemeris: Ephemeris, birthJd: Double): Chart {
        // The design date is solved from the birth date first, and both longitude sets come from
        // the same ephemeris.
        val designJd = DesignDate.solve(ephemeris, birthJd)
        return Chart(
            ephemeris.longitudes(birthJd),
            ephemeris.longitudes(designJd),
            birthJd = birthJd,
            designJd = designJd,
        )
    }
}
