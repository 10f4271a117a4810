/*
 * Groups past transit spans and slow weather, plus optional sky lines and long visits.
 */
package hd.app.chart

import hd.app.data.LongVisit
import hd.app.data.SkyLines
import hd.app.data.SlowWeather
import hd.app.data.TransitSpan

class WeatherExtras(
  val past: List<TransitSpan>,
  val slow: SlowWeather,
  val sky: SkyLines? = null,
  val long: List<LongVisit>? = null,
)
