package hd.app.data

import hd.engine.Center
import hd.engine.ChannelDef
import hd.engine.HdType
import java.time.Instant

/** Один сегмент месячной пульсации: что добавляет Луна сверх натала. */
class MoonSpan(
    val start: Instant,
    val end: Instant,
    val channels: List<ChannelDef>,
    val centers: Set<Center>,
    val type: HdType,
)
