package hd.app.data

/**
 * A gate's title and subtitle.
 */
data class GateText(val title: String, val subtitle: String)
