package hd.app.data

import hd.engine.Side

/**
 * Keys of everything the Story page can say: each key names the situation a
 * section of the line speaks of.
 */
object StoryTexts {
    val intro = TextKey("story.intro", "part=frame")
    fun scene(s: StoryLine) = TextKey(
        "story.scene",
        "environment=${s.placeColor} perspective=${s.viewColor}",
    )
    fun ground(s: StoryLine) = TextKey("story.ground", "gate=${s.ground.gate}")
    fun view(s: StoryLine) = TextKey("story.view", "gate=${s.view.gate}")

    // Same subjects as ground/view, narrowed down to the line.
    fun groundDeep(s: StoryLine) = TextKey("story.ground", "gate=${s.ground.gate} line=${s.ground.line}")
    fun viewDeep(s: StoryLine) = TextKey("story.view", "gate=${s.view.gate} line=${s.view.line}")
    /**
     * The deep keys share subjects with ground and view but are never added by all().
     */
    fun deep(s: StoryLine): List<TextKey> = listOf(groundDeep(s), viewDeep(s))
    fun body(s: StoryLine) = potential("body", s.bodyLeft, s.bodySame)
    fun sight(s: StoryLine) = potential("view", s.viewLeft, s.viewSame)

    fun time(p: StoryPhase) = TextKey("story.time", "phase=${p.key}")

    /** Key for one level of cells on one side. */
    fun cells(side: Side, level: LitKind) = TextKey(
        "story.cells",
        "level=${level.name.lowercase()} side=${if (side === Side.DESIGN) "design" else "personality"}",
    )

    /**
     * side here is the subject word "body" or "view", not a chart Side.
     */
    private fun potential(side: String, left: Boolean, same: Boolean) = TextKey(
        "story.potential",
        "arrow=${if (left) "left" else "right"} same=${if (same) "yes" else "no"} side=$side",
    )

    /** Everything this line can say about a particular person, without duplicates. */
    fun all(s: StoryLine): List<TextKey> = buildList {
        // TextKey is a data class, so the final distinct() compares subject and facets and keeps
        // first-seen order.
        add(intro)
        add(scene(s))
        add(ground(s))
        add(view(s))
        add(body(s))
        add(sight(s))
        // Adds a time key for every phase, not just the phase of the person's age.
        StoryPhase.entries.forEach { add(time(it)) }
        // distinct() on the levels gives one cells key per level and side, however many cells
        // share that level.
        s.cells.forEach { (side, levels) ->
            levels.values.distinct().forEach { add(cells(side, it)) }
        }
    }.distinct()
}
