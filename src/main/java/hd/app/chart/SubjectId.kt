package hd.app.chart

import hd.app.data.centerKey
import hd.engine.Center

/** Id центра в ключах текстов: тот же, что [centerKey]. */
fun subjectId(center: Center): String = centerKey(center)
