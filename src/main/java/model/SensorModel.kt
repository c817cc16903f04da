/*
 * A sensor reading parsed from JSON, with display and link helpers.
 */
package model

import android.net.Uri
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.calvovex.nafas.model.SensorModel")
data class SensorModel(
    val uuid: String?,
    val name: String?,
    @Serializable(with = CustomAqiSerializer::class) val aqi: String?,
    @Serializable(with = CustomAqiSerializer::class) val pm25: String?,
    @Serializable(with = DateSerializer::class) val till: Date?
) {
    /**
     * Shows, for example, "14:05, Mar 07" in the default zone, or "-" when till is null.
     */
    fun getFormattedTill(): String =
        till?.let { SimpleDateFormat("HH:mm, MMM dd", Locale.ENGLISH).format(it) } ?: "-"

    fun getUri(): Uri? {
        // Without a uuid no link can be built.
        val uuid = uuid ?: return null
        return Uri.parse("https://aqi.example/outdoor/$uuid?widget=1")
    }
}
