package hd.app.chart

import hd.app.data.PortalWeek

/** Langzeit-Muster der Nächte; null, wenn die Berechnung fehlschlägt */
internal class PortalTabLasting(
    private val nights: List<PortalWeek.Night>,
) {
    /**
     * Any exception thrown by PortalWeek.lasting becomes null instead of propagating.
     */
    suspend operator fun invoke(): List<PortalWeek.Lasting>? = runCatching {
        PortalWeek.lasting(nights)
    }.getOrNull()
}
