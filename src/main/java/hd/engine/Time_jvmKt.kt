/*
 * Thin JVM helpers that convert between Instant and epoch values and round doubles.
 */
@file:JvmName("Time_jvmKt")

package hd.engine

import java.time.Instant

fun epochSecondOf(instant: Instant): Long = instant.epochSecond

fun nanoOf(instant: Instant): Int = instant.nano

fun instantOfEpochMilli(millis: Long): Instant =
    Instant.ofEpochMilli(millis)

/**
 * Math.round rounds halves toward positive infinity, so -2.5 gives -2.
 */
fun Double.roundHalfUp(): Long = Math.round(this)
