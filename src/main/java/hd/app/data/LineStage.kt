/*
 * Pairs a line number with the instant it lasts until, which may be null.
 */
package hd.app.data

import java.time.Instant

class LineStage(val line: Int, val until: Instant?)
