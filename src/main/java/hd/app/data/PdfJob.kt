/*
 * Carries a PDF job's id, status, and an optional purchase, link and expiry.
 */
package hd.app.data

import java.time.Instant

data class PdfJob(
    val id: Long,
    val status: String,
    val purchase: Long?,
    val url: String?,
    val until: Instant?,
)
