/*
 * The instance itself is a composable no-argument lambda, so it can be passed as section content;
 * invoking it renders PortalsSection with the four stored values.
 */
package hd.app.chart

import androidx.compose.runtime.Composable
import hd.app.data.PortalWeek
import hd.engine.Authority
import hd.engine.HdType

/** content lambda for the Portals section */
internal class PortalTabSectionContent(
    private val own: List<PortalWeek.Portal>,
    private val type: HdType,
    private val authority: Authority,
    private val subscribed: Boolean,
) : @Composable (() -> Unit) {
    @Composable
    override fun invoke() = PortalsSection(own, type, authority, subscribed)
}
