package hd.engine

import java.time.Instant

/** Юлианский день в UTC. */
object Julian {
    /**
     * Julian day at the Unix epoch.
     */
    private const val JD_UNIX_EPOCH = 2440587.5
    private const val SECONDS_PER_DAY = 86400.0

    fun of(instant: Instant): Double =
        of(epochSecondOf(instant), nanoOf(instant))

    /**
     * И обратно: момент по юлианскому дню, в миллисекундах, округлённых
     * к ближайшей (половина — вверх).
     */
    fun toInstant(jd: Double): Instant =
        instantOfEpochMilli(((jd - JD_UNIX_EPOCH) * SECONDS_PER_DAY * 1000.0).roundHalfUp())

    /**
     * Nanoseconds are added separately. For example, epochSecond 43200 with nano 0 gives
     * 2440588.0.
     */
    fun of(epochSecond: Long, nano: Int): Double =
        epochSecond / SECONDS_PER_DAY + JD_UNIX_EPOCH + nano / (SECONDS_PER_DAY * 1e9)
}
