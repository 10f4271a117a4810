package hd.app.data

/** Положение врат страха. */
enum class FearPos(val key: String) {
    /**
     * The key fills "pos=" in falseself.fear keys.
     */
    CHANNEL("channel"),
    HANGING("hanging"),
    SLEEPING("sleeping"),
}
