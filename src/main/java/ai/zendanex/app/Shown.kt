package ai.zendanex.app

import kotlin.text.substringAfter
import kotlin.text.substringBefore

/**
 * History line arranged for display: when its languages are the current
 * pair reversed, the sides are swapped to follow the current direction.
 */
class Shown(private val line: TrHistory.Line, prefs: Prefs) {
    private val src = line.langs.substringBefore("-", "")
    private val dst = line.langs.substringAfter("-", "")
    private val wasFirst = if (line.mine) src else dst
    private val wasSecond = if (line.mine) dst else src
    /**
     * Lines with no language pair are never swapped. Example: "en-de", mine, current pair first
     * "de" and second "en", so the sides swap.
     */
    private val swapped = wasFirst.isNotEmpty() &&
        wasFirst == prefs.trSecond && wasSecond == prefs.trFirst
    /**
     * The owner flips when swapped, because the sides have exchanged places.
     */
    val mine = line.mine != swapped
    val first = if (swapped) line.second else line.first
    val second = if (swapped) line.first else line.second
    val firstLang = if (swapped) wasSecond else wasFirst
    val secondLang = if (swapped) wasFirst else wasSecond
    val time get() = line.time
    val rating get() = line.rating
    val rid get() = line.rid
    val langs get() = line.langs
}
