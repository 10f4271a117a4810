/*
 * Holds a channel's display name together with its design text.
 */
package hd.app.data

data class ChannelText(val name: String, val design: String)
