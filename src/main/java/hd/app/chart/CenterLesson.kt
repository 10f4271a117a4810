package hd.app.chart

import hd.engine.Center

/**
 * One center on screen, with its lesson and its [gates].
 */
class CenterLesson(val center: Center, val lesson: Lesson, val gates: List<Int>)
