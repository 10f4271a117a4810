/*
 * Plain data holder for a title, optional subtitle and list of facets.
 */
package hd.app.chart

internal data class RoadMeeting(val title: String, val subtitle: String?, val facets: List<String>)
