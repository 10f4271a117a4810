package hd.app.data

import java.time.Instant

/**
 * An open session, held in memory.
 */
data class Session(
    val token: String,
    val email: String,
    /** The pass key sent with subject requests; an empty one is not sent. */
    val pass: String,
    /** The pass's last valid moment. */
    val passUntil: Instant,
)
