/*
 * Each report's file is named by its prefix and creation time, so build with timestamp 1000 gives
 * anr_report_1000.json, which the upload code lists by that prefix and suffix. save writes the
 * JSON, load reads it back, and clear deletes the file.
 */
package instrument

import java.io.File

import org.json.JSONObject

/**
 * One ANR report, kept as JSON in its own file in the reports folder until it is sent.
 */
class ErrorReport private constructor(
    private val file: File,
    private val timestamp: Long,
    private val shortMsg: String?,
    private val stackTrace: String?
) : Comparable<ErrorReport> {

    /**
     * A report built with a null message, or loaded from a file that could not be parsed, fails
     * this check.
     */
    fun isValid(): Boolean = shortMsg != null && stackTrace != null

    fun save() {
        // Creating the folder first lets the first save succeed when the reports folder does not
        // exist yet.
        file.parentFile?.mkdirs()
        file.writeText(toString())
    }

    fun clear() {
        file.delete()
    }

    /** Newest first. */
    override fun compareTo(other: ErrorReport): Int = other.timestamp.compareTo(timestamp)

    /**
     * With org.json a null value removes the key, so a null field is absent here and load reads it
     * back as null.
     */
    fun toJson(): JSONObject = JSONObject()
        .put(KEY_TIMESTAMP, timestamp)
        .put(KEY_SHORT_MSG, shortMsg)
        .put(KEY_STACK_TRACE, stackTrace)

    override fun toString(): String = toJson().toString()

    object Builder {

        @JvmStatic
        fun build(shortMsg: String?, stackTrace: String): ErrorReport {
            val timestamp = System.currentTimeMillis()
            val file = File(InstrumentUtils.getReportsDir(), "${InstrumentUtils.ANR_REPORT_PREFIX}$timestamp.json")
            return ErrorReport(file, timestamp, shortMsg, stackTrace)
        }

        /**
         * A file that cannot be read or parsed gives an invalid report, which clear() still deletes.
         */
        @JvmStatic
        fun load(file: File): ErrorReport {
            // Any failure, whether a missing file or malformed JSON, gives a null object.
            val json = try {
                JSONObject(file.readText())
            } catch (e: Exception) {
                null
            }
            // A missing timestamp reads as 0, so under newest-first order such a report sorts
            // last.
            return ErrorReport(
                file,
                json?.optLong(KEY_TIMESTAMP) ?: 0L,
                json?.optString(KEY_SHORT_MSG, null),
                json?.optString(KEY_STACK_TRACE, null)
            )
        }
    }

    private companion object {
        const val KEY_TIMESTAMP = "timestamp"
        const val KEY_SHORT_MSG = "shortMsg"
        const val KEY_STACK_TRACE = "stackTrace"
    }
}
