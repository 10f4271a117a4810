/*
 * Six mind kinds, each carrying a lowercase key; two-word names use hyphens.
 */
package hd.app.data

enum class MindKind(val key: String) {
    WHO("who"),
    WHERE("where"),
    ONLY_WHO("only-who"),
    ONLY_WHERE("only-where"),
    BETA("beta"),
    NONE("none");
}
