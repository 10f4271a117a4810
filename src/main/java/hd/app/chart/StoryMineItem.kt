/*
 * Tags a mine item with the side it belongs to.
 */
package hd.app.chart

import hd.engine.Side

class StoryMineItem(val item: MineItem, val side: Side)
