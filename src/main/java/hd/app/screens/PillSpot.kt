package hd.app.screens

import androidx.compose.ui.geometry.Offset

// Where one pill sat, with its size and the position of its edge.
internal class PillSpot(val pill: HomePill, val on: Boolean, val at: Offset, val box: PillBox, val edge: Offset)
