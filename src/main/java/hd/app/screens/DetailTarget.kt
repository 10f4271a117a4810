package hd.app.screens

/** Detail page that each target opens. */
internal enum class DetailTarget(val page: Int) { TYPE(3), AUTHORITY(3), DEFINITION(8), PROFILE(4), FIXINGS(6), CHANNELS(8), RHYME(9) }
