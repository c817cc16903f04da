package instrument

import app.airquality.PreferenceStore

import java.io.File
import java.io.IOException

import kotlin.concurrent.thread

import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

import sdk.ApiResponse
import sdk.Sdk

/**
 * Stack capture, the reports folder and the upload of ANR reports.
 */
object InstrumentUtils {
    const val ANR_REPORT_PREFIX = "anr_report_"

    private const val REPORTS_PATH = "/api/v1/anr/reports"

    /**
     * Packages of this app's own code; a stack with a frame in one of them is reportable.
     */
    private val APP_PACKAGES = listOf(
        "tech.calvovex.nafas.", "app.", "widget.", "model.", "base.", "io.flutter.plugins."
    )

    fun getReportsDir(): File = File(Sdk.getApplicationContext().filesDir, "instrument")

    @JvmStatic
    fun getStackTrace(thread: Thread): String = thread.stackTrace.joinToString("\n")

    @JvmStatic
    fun isReportableThread(thread: Thread): Boolean =
        thread.stackTrace.any { frame -> APP_PACKAGES.any { frame.className.startsWith(it) } }

    @JvmStatic
    fun listAnrReportFiles(): Array<File> =
        getReportsDir().listFiles { _, name -> name.startsWith(ANR_REPORT_PREFIX) && name.endsWith(".json") }
            ?: emptyArray()

    /**
     * POSTs {key: reports} as JSON to the air-data server's reports path on a background thread
     * (the app start calls this on the main thread) and calls [callback] there.
     */
    @JvmStatic
    fun sendReports(key: String, reports: JSONArray, callback: (ApiResponse) -> Unit) {
        // JSONArray writes an object it does not know as its quoted toString(), so reports go in
        // as JSON objects.
        val array = JSONArray()
        for (i in 0 until reports.length()) {
            val item = reports.get(i)
            array.put(if (item is ErrorReport) item.toJson() else item)
        }
        val body = JSONObject().put(key, array).toString()
            .toRequestBody("application/json".toMediaType())
        val url = PreferenceStore.getAirDataBaseUrl(Sdk.getApplicationContext()) + REPORTS_PATH
        val request = Request.Builder().url(url).post(body).build()
        thread(name = "anr-report-sender") {
            callback(execute(request))
        }
    }

    private fun execute(request: Request): ApiResponse = try {
        OkHttpClient().newCall(request).execute().use { response ->
            if (response.isSuccessful) {
                ApiResponse(null, JSONObject(response.body?.string().orEmpty()))
            } else {
                ApiResponse("HTTP ${response.code} ${response.message}", null)
            }
        }
    } catch (e: IOException) {
        ApiResponse(e.toString(), null)
    } catch (e: JSONException) {
        ApiResponse(e.toString(), null)
    }
}
