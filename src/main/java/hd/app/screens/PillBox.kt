package hd.app.screens

// Size of one pill, with the width of its label.
internal class PillBox(val w: Float, val h: Float, val textW: Float)
