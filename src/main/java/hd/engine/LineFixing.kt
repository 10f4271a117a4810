package hd.engine

/**
 * Фиксация линии: планета экзальтации [exaltation] и планета падения [detriment];
 * любой из них может не быть.
 */
data class LineFixing(val exaltation: Planet?, val detriment: Planet?)
