package hd.app.chart

// A line shared on a card: its date range and its quote.
class ShareLine(val dates: String, val quote: String?)
