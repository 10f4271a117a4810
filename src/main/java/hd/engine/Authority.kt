/*
 * Declares seven authority kinds as plain enum constants that carry no extra data.
 */
package hd.engine

enum class Authority {
    EMOTIONAL, SACRAL, SPLENIC, EGO, SELF, MENTAL, LUNAR
}
