package hd.app.chart

import hd.engine.Who

/** The two sides of the composite, as the calendar names them. */
class PairCalendarRowName(private val firstName: String, private val secondName: String) : (Who) -> String {
    /**
     * As a (Who) -> String, it can be passed wherever a naming function is expected.
     */
    override fun invoke(who: Who): String = if (who == Who.FIRST) firstName else secondName
}
