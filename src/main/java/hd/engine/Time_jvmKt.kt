@file:JvmName("Time_jvmKt")

package hd.engine

import java.time.Instant

actual fun epochSecondOf(instant: Instant): Long = instant.epochSecond

actual fun nanoOf(instant: Instant): Int = instant.nano

actual fun instantOfEpochMilli(millis: Long): Instant =
    Instant.ofEpochMilli(millis)

/**
 * Math.round rounds halves upward: 2.5 gives 3, -2.5 gives -2.
 */
actual fun roundHalfUp(x: Double): Long = Math.round(x)
