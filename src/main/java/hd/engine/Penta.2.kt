package hd.engine

/** The 12 gates of the quintupling channels. */
val PENTA_GATES: List<Int> = listOf(31, 8, 33, 7, 1, 13, 15, 2, 46, 5, 14, 29)

/** The six quintupling channels, each with its column (0, 1 or 2). */
val PENTA_CHANNELS: List<PentaChannel> = listOf(
    PentaChannel(upper = 31, lower = 7, column = 0),
    PentaChannel(upper = 8, lower = 1, column = 1),
    PentaChannel(upper = 33, lower = 13, column = 2),
    PentaChannel(upper = 15, lower = 5, column = 0),
    PentaChannel(upper = 2, lower = 14, column = 1),
    PentaChannel(upper = 46, lower = 29, column = 2),
)
