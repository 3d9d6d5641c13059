package ai.zendanex.app

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/** История режима «Разговор»: общая для своих и чужих реплик,
 * сохраняется сама, переживает перезапуск. Аудио — рядом в tr_audio/. */
object TrHistory {

    class Line(val mine: Boolean, val first: String, val second: String,
               val audio: File?, val time: Long,
               /** когда строку удалили; 0 = живёт в истории.
                * Удалённая уходит в корзину и хранится TRASH_DAYS дней. */
               val deleted: Long = 0,
               /** идентификатор записи; пусто — не задан */
               val rid: String = "",
               /** оценка пары; "" — не оценили */
               var rating: String = "",
               /** коды языков пары; пусто — не заданы */
               val langs: String = "")

    private const val HISTORY = "tr_history.json"
    private const val TRASH = "tr_trash.json"
    const val TRASH_DAYS = 30

    private var lines: MutableList<Line>? = null
    private var trash: MutableList<Line>? = null

    /** папка аудиофайлов строк */
    fun audioDir(ctx: Context) = File(ctx.filesDir, "tr_audio").apply { mkdirs() }

    /** рабочая история */
    fun lines(ctx: Context): List<Line> = load(ctx).first

    /** корзина */
    fun trash(ctx: Context): List<Line> = load(ctx).second

    fun add(ctx: Context, line: Line) {
        load(ctx).first.add(line)
        save(ctx)
        onAdded?.invoke(line)
    }

    /** вызывается при каждом добавлении записи */
    var onAdded: ((Line) -> Unit)? = null

    /** удалить из истории → в корзину. Насовсем стирается по истечении
     * TRASH_DAYS или сразу при «Очистить корзину». */
    fun remove(ctx: Context, line: Line) {
        val (hist, tr) = load(ctx)
        // Line is a plain class without equals, so only the same instance is found; the trash gets
        // a dated copy.
        if (hist.remove(line)) { tr.add(line.deletedNow()); save(ctx) }
    }

    /** «Очистить» в истории — всё уезжает в корзину, не стирается */
    fun clear(ctx: Context) {
        val (hist, tr) = load(ctx)
        hist.forEach { tr.add(it.deletedNow()) }
        hist.clear()
        save(ctx)
    }

    /** оценить пару: меняет запись на месте и пишет в файл */
    fun rate(ctx: Context, line: Line, rating: String) {
        // The lists hold this very instance, so changing it here changes the stored line.
        line.rating = rating
        save(ctx)
    }

    /** «Очистить корзину» — насовсем, с аудио */
    fun emptyTrash(ctx: Context) {
        val (_, tr) = load(ctx)
        // Audio files go first, as the lines naming them are gone after clear.
        tr.forEach { it.audio?.delete() }
        tr.clear()
        save(ctx)
    }

    /** копия строки с отметкой удаления «сейчас» */
    private fun Line.deletedNow() = Line(mine, first, second, audio, time, System.currentTimeMillis(), rid, rating, langs)

    /** разнести загруженное: живые — в историю, протухшие в корзине — отсюда */
    private fun load(ctx: Context): Pair<MutableList<Line>, MutableList<Line>> {
        val cachedLines = lines
        val cachedTrash = trash
        // Both lists are read from disk once; later calls reuse them, so files changed elsewhere
        // are not reread.
        if (cachedLines != null && cachedTrash != null) return cachedLines to cachedTrash
        val dir = audioDir(ctx)
        val hist = read(File(ctx.filesDir, HISTORY), dir)
        // 30 days × 86_400_000 ms = 2_592_000_000 ms; a trash line deleted exactly at the cutoff
        // is kept.
        val cutoff = System.currentTimeMillis() - TRASH_DAYS * 86_400_000L
        val (fresh, expired) = read(File(ctx.filesDir, TRASH), dir).partition { it.deleted >= cutoff }
        expired.forEach { it.audio?.delete() }   // просроченные в корзине — стираем вместе с аудио
        lines = hist
        trash = fresh.toMutableList()
        /* Аудиофайлы, на которые не ссылается ни одна строка и которые
         * старше 10 минут, удаляем. */
        val live = (hist + fresh).mapNotNull { it.audio?.name }.toSet()
        val old = System.currentTimeMillis() - 600_000
        // Unreferenced files younger than ten minutes survive, as do all files named by a history
        // or trash line.
        dir.listFiles()?.filter { it.name !in live && it.lastModified() < old }
            ?.forEach { it.delete() }
        // The trash file is rewritten without expired lines only when some were dropped.
        if (expired.isNotEmpty()) save(ctx)
        return hist to trash!!
    }

    private fun read(f: File, dir: File): MutableList<Line> = runCatching {
        val arr = JSONArray(f.readText())
        (0 until arr.length()).mapNotNull { i ->
            runCatching {
                val o = arr.getJSONObject(i)
                val name = o.optString("audio")
                // A record missing mine, first or second is skipped alone; an unreadable file
                // gives an empty list. Audio whose file is gone becomes null.
                Line(o.getBoolean("mine"), o.getString("first"), o.getString("second"),
                    audio = name.ifEmpty { null }?.let { File(dir, it) }?.takeIf { it.exists() },
                    time = o.optLong("time"), deleted = o.optLong("deleted"),
                    rid = o.optString("rid"), rating = o.optString("rating"),
                    langs = o.optString("langs"))
            }.getOrNull()
        }.toMutableList()
    }.getOrDefault(mutableListOf())

    private fun save(ctx: Context) {
        write(ctx, HISTORY, lines ?: emptyList())
        write(ctx, TRASH, trash ?: emptyList())
    }

    private fun write(ctx: Context, name: String, list: List<Line>) {
        val arr = JSONArray()
        list.forEach {
            arr.put(JSONObject().apply {
                put("mine", it.mine); put("first", it.first); put("second", it.second)
                // хранится только имя файла; при чтении он ищется в папке аудио
                put("audio", it.audio?.name ?: "")
                put("time", it.time)
                // Zero and empty values are left out; read's opt calls restore them as 0 and
                // empty.
                if (it.deleted != 0L) put("deleted", it.deleted)
                if (it.rid.isNotEmpty()) put("rid", it.rid)
                if (it.rating.isNotEmpty()) put("rating", it.rating)
                if (it.langs.isNotEmpty()) put("langs", it.langs)
            })
        }
        // пишем во временный .tmp и переименовываем в целевой файл
        val target = File(ctx.filesDir, name)
        val tmp = File(ctx.filesDir, "$name.tmp").apply { writeText(arr.toString()) }
        tmp.renameTo(target)
    }
}
