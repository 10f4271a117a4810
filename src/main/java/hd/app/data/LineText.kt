/*
 * Title and short phrase for one line, compared by value as a data class.
 */
package hd.app.data

data class LineText(val title: String, val phrase: String)
