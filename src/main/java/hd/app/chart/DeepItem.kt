package hd.app.chart

/** An item of the deep reading: a title line or a piece of text. */
interface DeepItem
