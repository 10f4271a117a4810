/*
 * Sorts slow bodies into group and body keys, with both nodes sharing each key, and finds a
 * channel by its key.
 */
@file:JvmName("LongWeatherKt")

package hd.app.data

import hd.engine.CHANNELS
import hd.engine.Planet

fun longGroup(p: Planet): String = when (p) {
    Planet.NORTH_NODE, Planet.SOUTH_NODE -> "nodes"
    Planet.JUPITER, Planet.SATURN -> "middle"
    else -> "outer"
}

/** The body's key; both nodes share one. */
fun longBody(p: Planet): String = when (p) {
    Planet.NORTH_NODE, Planet.SOUTH_NODE -> "nodes"
    else -> p.name.lowercase()
}

/**
 * Throws NoSuchElementException when no channel has this key.
 */
fun channelOf(key: String) = CHANNELS.first { it.key == key }
