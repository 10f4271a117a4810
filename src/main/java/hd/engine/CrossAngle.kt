package hd.engine

/** Угол Креста. */
enum class CrossAngle { RIGHT, JUXTAPOSITION, LEFT }
