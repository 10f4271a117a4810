package hd.app.chart

private data class BridgeItem(val key: String, val title: String, val note: String)
