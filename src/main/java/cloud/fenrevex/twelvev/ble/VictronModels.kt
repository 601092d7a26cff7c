package cloud.fenrevex.twelvev.ble

/**
 * The Victron model-ID lookup table, shipped as the classpath resource
 * /victron_models.tsv (`<hex model id>\t<name>`).
 *
 * Loaded lazily on first use, parsed into a HashMap once.
 */
object VictronModels {

    private const val RESOURCE = "/victron_models.tsv"

    private val table: Map<Int, String> by lazy { load() }

    /** Returns the device name registered for a model ID, or null if unknown. */
    fun name(modelId: Int): String? = table[modelId]

    /** Returns the name, or a placeholder so the UI never shows a blank field. */
    fun nameOrUnknown(modelId: Int): String = table[modelId] ?: "<Unknown device: $modelId>"

    /** Number of known model IDs (for diagnostics / a "library loaded" line). */
    val size: Int get() = table.size

    private fun load(): Map<Int, String> {
        // A missing resource yields an empty table rather than an error, so every lookup then
        // returns null and size reads 0.
        val stream = VictronModels::class.java.getResourceAsStream(RESOURCE)
            ?: return emptyMap()
        // The capacity only presizes the map; files with more lines still load fully.
        val out = HashMap<Int, String>(1024)
        stream.bufferedReader(Charsets.UTF_8).use { reader ->
            reader.forEachLine { line ->
                // Skip blanks and any comment header.
                if (line.isEmpty() || line.startsWith("#")) return@forEachLine
                val tab = line.indexOf('\t')
                // A tab at index 0 would leave an empty ID, and a missing tab gives -1, so both
                // kinds of line are skipped.
                if (tab <= 0) return@forEachLine
                // IDs are parsed as hex, e.g. "A04C" becomes 41036; an unparsable ID drops just
                // that line.
                val id = line.substring(0, tab).toIntOrNull(16) ?: return@forEachLine
                // A repeated ID keeps the last line's name, and the name is everything after the
                // first tab, further tabs included.
                out[id] = line.substring(tab + 1)
            }
        }
        return out
    }
}
