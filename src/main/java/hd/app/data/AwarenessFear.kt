package hd.app.data

/**
 * One center's awareness-fear reading: its [state], the gates it holds itself
 * ([own]) and the gates it lacks ([absent]).
 */
class AwarenessFear(
  val kind: FearCenter,
  val state: FearState,
  val own: List<FearGate>,
  val absent: List<NotSelfGate>,
)
