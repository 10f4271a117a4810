package hd.app.data

import java.util.UUID

/**
 * A folder groups several charts; [owner] is optional.
 */
data class Folder(val id: String, val name: String, val owner: Long? = null) {
    companion object {
        const val MAX = 20
        /**
         * A random UUID string, so ids made by separate calls practically never collide.
         */
        fun newId(): String = UUID.randomUUID().toString()
    }
}
