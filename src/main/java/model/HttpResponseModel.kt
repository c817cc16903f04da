/*
 * The outcome of an HTTP call, which is a failure unless status is set.
 */
package model

data class HttpResponseModel(
    val status: Boolean = false,
    val response: String? = null,
    val errorCode: Int? = null,
    val errorMessage: String? = null
)
