package hd.app.data

/**
 * An account call that failed. [status] is 0 when none was given.
 */
class AccountError(message: String, val status: Int = 0) : Exception(message)
