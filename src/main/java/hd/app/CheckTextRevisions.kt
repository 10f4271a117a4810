package hd.app

import hd.app.data.TextStore

/** Checks the revisions of the cached texts. */
suspend fun checkTextRevisions() {
    // Nothing is returned, so callers cannot tell which texts, if any, changed.
    TextStore.checkRevisions()
}
