package hd.app.chart

/** Прогон медленного центра и список изменившегося. */
class LongTiming(val run: SlowRun?, val changed: List<String>)
