package hd.app.screens

import androidx.compose.animation.core.MutableTransitionState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

/**
 * A navigation stack that keeps leaving pages in [entries] after they are popped, so each one can run its own exit
 * animation; a page counts as open while its transition targets `true`.
 */
class PageStack<T> {
    /**
     * Nothing here removes an entry, so popped pages stay listed with a false target while they
     * animate out.
     */
    val entries = mutableStateListOf<Entry<T>>()

    /** While set, [covered] reports false. */
    var peeking by mutableStateOf(false)

    /** True once no page is left open. */
    val isEmpty get() = entries.none { it.state.targetState }

    /**
     * True once an open page has finished entering and come to rest, unless [peeking] is set.
     */
    val covered get() = !peeking && entries.any { it.state.targetState && it.state.currentState && it.state.isIdle }

    fun push(page: T) {
        // The last open page; pages already leaving are skipped.
        val top = entries.lastOrNull { it.state.targetState }
        // Ignore the push while the top page is still moving and was added less than the guard time ago.
        // A finished transition lets the next push through at once.
        if (top == null || top.state.isIdle || System.nanoTime() - top.at >= ENTRANCE_GUARD) add(page)
    }

    /**
     * Skips the entrance guard, and with no open page the pop does nothing but the page is still
     * added.
     */
    fun replace(page: T) {
        pop()
        add(page)
    }

    fun pop() {
        // Closes only the topmost open page; does nothing when none is open.
        entries.lastOrNull { it.state.targetState }?.state?.targetState = false
    }

    /** Closes every page at once. */
    fun popAll() = entries.forEach { it.state.targetState = false }

    private fun add(page: T) {
        // Adds unconditionally; callers decide whether the guard applies.
        entries.add(Entry(page))
    }

    class Entry<T>(val page: T) {
        // Starts hidden and targets shown, so the page animates in.
        val state = MutableTransitionState(false).apply { targetState = true }

        // When the entry was created, in nanoseconds.
        val at = System.nanoTime()
    }
}

// How long, in nanoseconds, a still-moving top page blocks further pushes.
private const val ENTRANCE_GUARD = 460_000_000L
