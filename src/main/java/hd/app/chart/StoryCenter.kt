package hd.app.chart

class StoryCenter(
    val month: MonthCenter,
    val read: Boolean,
    val byCross: Boolean,
    val crossInOwn: Boolean,
) {
    val textState
        get() = when (month.state) {
            // NEW and SLOW share the "new" text, but open below still treats them differently.
            MonthState.NEW, MonthState.SLOW -> "new"
            MonthState.OWN -> "own"
            MonthState.HANGING -> "hanging"
        }

    // Есть что сказать: ещё не разобран, и центр новый или крест попал в свой центр.
    val open get() = !read && (month.state == MonthState.NEW || crossInOwn)
}
