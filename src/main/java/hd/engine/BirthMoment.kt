package hd.engine

import java.time.Instant
import java.time.ZoneOffset

/**
 * Момент рождения, переведённый в инстант вместе со смещением и точностью перевода.
 * Для неоднозначного местного времени [alternatives] содержит другие возможные моменты.
 */
data class BirthMoment(
    val instant: Instant,
    val offset: ZoneOffset,
    val resolution: TimeResolution,
    val alternatives: List<BirthMoment> = emptyList(),
) {
    /**
     * Only EXACT counts as certain; AMBIGUOUS and SKIPPED moments both need caution.
     */
    val isCertain: Boolean get() = resolution == TimeResolution.EXACT
}
