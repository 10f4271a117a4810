package hd.app.data

/** One person's fractal standing against me. */
class FractalMark(
    val level: FractalLevel,
    val body: KinWay?,
    val mind: KinWay?,
    val pull: Pull,
    val edge: Boolean,
)
