/*
 * How two groups of gates stand relative to each other, from a shared channel down to both being
 * in open centres, each with a key and a title.
 */
package hd.app.data

enum class LinkStand(val key: String, val title: String) {
    CHANNEL("channel", "соединены каналом"),
    CENTER("center", "в одном центре"),
    DEFINED("defined", "в одной определённости"),
    SPLIT("split", "в разных частях определённости"),
    HALF("half", "одни в определённом центре, другие в открытом"),
    OPEN("open", "и те и другие в открытых центрах"),
}
