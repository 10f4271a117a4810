/*
 * Ties a long item to its cross activations and its side.
 */
package hd.app.chart

import hd.engine.Activation
import hd.engine.Side

class StoryCharge(val item: LongItem, val cross: List<Activation>, val side: Side)
