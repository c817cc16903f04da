package app.airquality

import java.io.IOException
import model.HttpResponseModel
import okhttp3.HttpUrl.Companion.toHttpUrlOrNull
import okhttp3.OkHttpClient
import okhttp3.Request

object HttpRequester {

    /**
     * Executes the HTTP request and wraps the outcome in a [HttpResponseModel]:
     * the body on success, the status code and message on an unsuccessful response,
     * or the exception message on an I/O failure.
     */
    private fun executeRequest(request: Request): HttpResponseModel {
        val client = OkHttpClient()

        // Execute the request
        try {
            // execute() blocks until the response arrives; calling it on the main thread makes
            // Android throw NetworkOnMainThreadException.
            val response = client.newCall(request).execute()
            val isSuccess: Boolean = response.isSuccessful

            if (isSuccess) {
                // data success
                return HttpResponseModel(isSuccess, response.body?.string())
            } else {
                // data fetch error
                response.close()
                return HttpResponseModel(
                    isSuccess,
                    errorCode = response.code,
                    errorMessage = response.message
                )
            }
        } catch (e: IOException) {
            e.printStackTrace()

            // Only I/O failures are caught here; other exceptions reach the caller.
            return HttpResponseModel(false, errorMessage = e.message)
        }
    }

    /**
     * Returns null only when the URL cannot be parsed. Parameter values are sent as their
     * toString() text.
     */
    fun fetch(url: String, params: Map<String, Any>?): HttpResponseModel? {
        // Build URL with params
        val urlBuilder = url.toHttpUrlOrNull()?.newBuilder() ?: return null
        params?.forEach {
            val key = it.key
            val value = it.value.toString()
            urlBuilder.addQueryParameter(key, value)
        }
        val requestUrl: String = urlBuilder.build().toString()

        // Build request
        val request: Request = Request.Builder().url(requestUrl).build()

        return this.executeRequest(request)
    }
}
