package hd.app.data

/** The saved charts and their folders. */
data class Snapshot(val charts: List<SavedChart>, val folders: List<Folder>)
