package hd.app.chart

/** Отметка на шкале времени: юлианская дата, подпись и признак приблизительности. */
class TimeMark(val jd: Double, val title: String, val approximate: Boolean)
