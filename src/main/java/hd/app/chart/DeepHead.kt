package hd.app.chart

/** A title of the deep reading at a given level, with an optional note. */
data class DeepHead(val title: String, val level: DeepLevel, val note: String? = null) : DeepItem
