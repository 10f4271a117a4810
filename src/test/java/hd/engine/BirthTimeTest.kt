package hd.engine

import java.time.Instant
import java.time.LocalDateTime
import java.time.ZoneOffset
import org.junit.Assert.assertEquals
import org.junit.Test

class BirthTimeTest {

    @Test
    fun resolveHandlesNormalTimeGapAndOverlap() {
        val ny = "America/New_York"
        val summer = BirthTime.resolve(ny, LocalDateTime.of(2021, 7, 1, 12, 0))
        assertEquals(BirthMoment(Instant.parse("2021-07-01T16:00:00Z"), ZoneOffset.ofHours(-4), TimeResolution.EXACT), summer)

        // Moscow moved its clocks from 00:00 to 01:00 on 1 April 1981: 00:30 never existed,
        // so the moment becomes the transition, read with the new offset
        val gap = BirthTime.resolve("Europe/Moscow", LocalDateTime.of(1981, 4, 1, 0, 30))
        assertEquals(BirthMoment(Instant.parse("1981-03-31T21:00:00Z"), ZoneOffset.ofHours(4), TimeResolution.SKIPPED), gap)

        // 01:30 happened twice on 7 November 2021: the earlier (summer) offset first, the later as the alternative
        val overlap = BirthTime.resolve(ny, LocalDateTime.of(2021, 11, 7, 1, 30))
        assertEquals(TimeResolution.AMBIGUOUS, overlap.resolution)
        assertEquals(Instant.parse("2021-11-07T05:30:00Z") to ZoneOffset.ofHours(-4), overlap.instant to overlap.offset)
        assertEquals(listOf(Instant.parse("2021-11-07T06:30:00Z") to ZoneOffset.ofHours(-5)), overlap.alternatives.map { it.instant to it.offset })
    }
}
