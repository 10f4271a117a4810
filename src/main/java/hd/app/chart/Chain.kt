package hd.app.chart

/**
 * Разбор ответа модели на блоки карты.
 *
 * Глубина выводится по структуре самого ответа:
 *  - **тяжёлый** ⇔ в тексте есть метки блоков (их собирает [marked]);
 *  - **лёгкий** ⇔ сплошной текст без меток: блоки берутся по порядку абзацев,
 *    если их хватает для разбивки.
 *
 * Абзацы, начинающиеся с `**`, считаются сутью, с `> ` — вопросами;
 * остальные составляют тело.
 */
internal class Chain(text: String?) {

    /**
     * A null text counts as empty. Trimmed blank pieces are dropped, so empty input yields no
     * paragraphs, parted stays false and sense ends up null.
     */
    private val paras = (text ?: "").split(PARAGRAPH).map { it.trim() }.filter { it.isNotEmpty() }
    private val marked = marked(text ?: "")
    /**
     * The light form reads body by position. body[0] is only reached when the answer is parted
     * without marks, which needs at least five entries here.
     */
    private val body = paras.filter { !it.startsWith("**") && !it.startsWith("> ") }
    /**
     * This is null when there are no question paragraphs, so the unsplit join adds nothing for
     * them.
     */
    private val asks = paras.filter { it.startsWith("> ") }.joinToString("\n\n").ifEmpty { null }

    /** Ответ делится на блоки: есть метки или в теле не меньше пяти абзацев. */
    val parted = marked.isNotEmpty() || body.size >= 5

    /** Тяжёлый пласт: модель напечатала метки блоков. */
    val deep = marked.isNotEmpty()

    /** Суть: первый абзац, начинающийся с `**`. */
    val essence: String? = paras.firstOrNull { it.startsWith("**") }

    /** Вопросы (`> `) отдельным блоком — только для разбитого лёгкого ответа. */
    val ask: String? = if (parted && !deep) asks else null

    /** Блок «сенсор»; в лёгком ответе — первый абзац тела либо весь текст с вопросами, если разбивки нет. */
    val sense: String? =
        if (deep) marked["сенсор"]
        else (if (parted) body[0] else (body + listOfNotNull(asks)).joinToString("\n\n")).takeIf { it.isNotEmpty() }

    /** Блок «питание»; в лёгком ответе — второй абзац тела. */
    val middle: String? = if (deep) marked["питание"] else body.getOrNull(1)?.takeIf { parted }

    /** Блок «тело»; в лёгком ответе — третий абзац тела. */
    val surface: String? = if (deep) marked["тело"] else body.getOrNull(2)?.takeIf { parted }

    /** Четвёртый абзац тела; отдельной метки нет, поэтому только в разбитом лёгком ответе. */
    val links: String? = body.getOrNull(3)?.takeIf { parted && !deep }

    /** Блок «связки». */
    val bridge: String? = marked["связки"]

    /** Блок «равновесие»; в лёгком ответе — все абзацы тела начиная с пятого. */
    val rest: String? =
        if (deep) marked["равновесие"]
        else body.drop(4).joinToString("\n\n")
            .takeIf { parted && it.isNotEmpty() }

    /** Блок «ум». */
    val blind: String? = marked["ум"]
}
