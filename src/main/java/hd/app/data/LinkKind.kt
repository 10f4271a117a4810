/*
 * Three kinds of link, each with a lowercase string id.
 */
package hd.app.data

enum class LinkKind(val id: String) { EM("em"), COMPROMISE("compromise"), DOMINANCE("dominance") }
