/*
 * Converts a pm25 concentration into an integer index and maps that index to drawables, colours
 * and localized strings for display. pm25ToAqi and pm25ToAqiAlt interpolate over two different
 * breakpoint tables. Every other public method takes the nullable index and picks a band by fixed
 * thresholds. Two band schemes coexist: six bands split at 51, 101, 151, 201 and 301, and five
 * bands that merge 101–200, used by the Simple methods and getIspuWidgetBackgroundRes. String
 * lookups choose _id or _en resources through isIndonesianLocale.
 */
package app.airquality

import android.content.Context
import androidx.core.content.ContextCompat
import androidx.core.os.ConfigurationCompat
import id.co.nafas.android.R
import java.util.Locale
import kotlin.math.roundToInt

object AqiUtils {

    // Linear interpolation of the index within the breakpoint range that contains the concentration
    fun pm25ToAqi(pm25Value: Double?): Int? {
        // Null input yields a null index; every other path exits through the return statements
        // inside the else block.
        return if (pm25Value == null) null else {
            val roundedConcentration = String.format(Locale.US, "%.1f", pm25Value).toDouble()

            // Readings above the top row are clamped to 500, not extrapolated.
            if (roundedConcentration > 500.4) {
                return 500
            }

            // Each row maps [start, end] onto [il, ih]; the rows meet at one-decimal resolution.
            val breakpoints = listOf(
                mapOf("start" to 0.0, "end" to 12.0, "il" to 0, "ih" to 50),
                mapOf("start" to 12.1, "end" to 35.4, "il" to 51, "ih" to 100),
                mapOf("start" to 35.5, "end" to 55.4, "il" to 101, "ih" to 150),
                mapOf("start" to 55.5, "end" to 150.4, "il" to 151, "ih" to 200),
                mapOf("start" to 150.5, "end" to 250.4, "il" to 201, "ih" to 300),
                mapOf("start" to 250.5, "end" to 350.4, "il" to 301, "ih" to 400),
                mapOf("start" to 350.5, "end" to 500.4, "il" to 401, "ih" to 500),
            )

            for (bp in breakpoints) {
                // start and end are Double literals while il and ih are Int literals, hence the
                // Number conversion for the latter two.
                val cLow = bp["start"] as Double
                val cHigh = bp["end"] as Double
                val iLow = (bp["il"] as Number).toDouble()
                val iHigh = (bp["ih"] as Number).toDouble()

                // Both ends are inclusive, and the first matching row wins.
                if (roundedConcentration in cLow..cHigh) {
                    // For 20.0: (100 − 51) / (35.4 − 12.1) × (20.0 − 12.1) + 51 ≈ 2.103 × 7.9 + 51
                    // ≈ 67.61, rounded to 68. A row's end gives exactly ih, so 35.4 → 100.
                    val aqi = ((iHigh - iLow) / (cHigh - cLow)) * (roundedConcentration - cLow) + iLow
                    return aqi.roundToInt()
                }
            }

            // Among finite readings, only a negative one gets past the clamp without matching a
            // row, and it yields 0.
            return 0
        }
    }

    // Same interpolation as pm25ToAqi, with a different breakpoint table
    fun pm25ToAqiAlt(pm25Value: Double?): Int? {
        return if (pm25Value == null) null else {
            // Same rounding and clamp as pm25ToAqi, so the two differ only in their tables.
            val roundedConcentration = String.format(Locale.US, "%.1f", pm25Value).toDouble()

            if (roundedConcentration > 500.4) {
                return 500
            }

            // Here the first row reaches 15.5, and one row spans 101–200 over 55.5–150.4. So 100.0
            // gives 99 / 94.9 × 44.5 + 101 ≈ 147 here but 174 in pm25ToAqi, and 30.0 gives 49 /
            // 39.8 × 14.4 + 51 ≈ 68.7, rounded to 69.
            val breakpoints = listOf(
                mapOf("start" to 0.0, "end" to 15.5, "il" to 0, "ih" to 50),
                mapOf("start" to 15.6, "end" to 55.4, "il" to 51, "ih" to 100),
                mapOf("start" to 55.5, "end" to 150.4, "il" to 101, "ih" to 200),
                mapOf("start" to 150.5, "end" to 250.4, "il" to 201, "ih" to 300),
                mapOf("start" to 250.5, "end" to 350.4, "il" to 301, "ih" to 400),
                mapOf("start" to 350.5, "end" to 500.4, "il" to 401, "ih" to 500),
            )

            for (bp in breakpoints) {
                val cLow = bp["start"] as Double
                val cHigh = bp["end"] as Double
                val iLow = (bp["il"] as Number).toDouble()
                val iHigh = (bp["ih"] as Number).toDouble()

                if (roundedConcentration in cLow..cHigh) {
                    val aqi = ((iHigh - iLow) / (cHigh - cLow)) * (roundedConcentration - cLow) + iLow
                    return aqi.roundToInt()
                }
            }

            // Reached by a negative finite reading, as in pm25ToAqi.
            return 0
        }
    }

    /**
     * Bands end at 50, 100, 150, 200 and 300, with 301 and above brown. A negative index falls in
     * the green band, and null gets grey.
     */
    fun getWidgetBackgroundRes(c: Context, aqi: Int?): Int {
        return when {
            aqi == null -> R.drawable.app_widget_radius_corner_grey
            aqi < 51 -> R.drawable.app_widget_radius_corner_green
            aqi < 101 -> R.drawable.app_widget_radius_corner_yellow
            aqi < 151 -> R.drawable.app_widget_radius_corner_orange
            aqi < 201 -> R.drawable.app_widget_radius_corner_red
            aqi < 301 -> R.drawable.app_widget_radius_corner_purple
            else -> R.drawable.app_widget_radius_corner_brown
        }
    }

    /**
     * Black only for 51–100, the band getWidgetBackgroundRes draws yellow. Null counts as 0 and
     * gets white. The next three ForModerate methods use the same range.
     */
    fun getLocationWidgetIconForModerate(aqi: Int?): Int {
        return if ((aqi ?: 0) in (51..<101)) {
            R.drawable.location_widget_black
        } else {
            R.drawable.location_widget_white
        }
    }

    fun getPinWidgetIconForModerate(aqi: Int?): Int {
        return if ((aqi ?: 0) in (51..<101)) {
            R.drawable.pin_widget_black
        } else {
            R.drawable.pin_widget_white
        }
    }

    fun getLogoIconForModerate(aqi: Int?): Int {
        return if ((aqi ?: 0) in (51..<101)) {
            R.drawable.nafas_logo_black
        } else {
            R.drawable.nafas_logo_white
        }
    }

    /**
     * Returns a resolved colour int through ContextCompat, not a resource id like the icon
     * methods.
     */
    fun getTextColorForModerate(c: Context, aqi: Int?): Int {
        return if ((aqi ?: 0) in (51..<101)) {
            ContextCompat.getColor(c, R.color.black)
        } else {
            ContextCompat.getColor(c, R.color.white)
        }
    }

    /**
     * Five bands: 101–200 share the unhealthy string, whereas getCategoryLabel gives 101–150 a
     * sensitive-groups string. Null returns an empty string before the locale is read.
     */
    fun getSimpleCategoryLabel(context: Context, aqi: Int?): String {
        if (aqi == null) return ""
        val isIndonesia = isIndonesianLocale(context)

        val id = when {
            aqi < 51 -> if (isIndonesia) R.string.good_id else R.string.good_en
            aqi < 101 -> if (isIndonesia) R.string.moderate_id else R.string.moderate_en
            aqi < 201 -> if (isIndonesia) R.string.unhealthy_id else R.string.unhealthy_en
            aqi < 301 -> if (isIndonesia) R.string.very_unhealthy_id else R.string.very_unhealthy_en
            else -> if (isIndonesia) R.string.hazardous_id else R.string.hazardous_en
        }

        return context.getString(id)
    }

    /**
     * Six bands, aligned with getWidgetBackgroundRes.
     */
    fun getCategoryLabel(c: Context, aqi: Int?): String {
        if (aqi == null) return ""
        val isIndonesia = isIndonesianLocale(c)

        val id = when {
            aqi < 51 -> if (isIndonesia) R.string.good_id else R.string.good_en
            aqi < 101 -> if (isIndonesia) R.string.moderate_id else R.string.moderate_en
            aqi < 151 -> if (isIndonesia) R.string.unhealthy_sensitive_id else R.string.unhealthy_sensitive_en
            aqi < 201 -> if (isIndonesia) R.string.unhealthy_id else R.string.unhealthy_en
            aqi < 301 -> if (isIndonesia) R.string.very_unhealthy_id else R.string.very_unhealthy_en
            else -> if (isIndonesia) R.string.hazardous_id else R.string.hazardous_en
        }

        return c.getString(id)
    }

    /**
     * Gives 201–300 the plain unhealthy string too, leaving the very qualifier to
     * getVeryUnhealthyText. Values outside 101–300 fall back to getSimpleCategoryLabel, which can
     * then give only good, moderate or hazardous.
     */
    fun getSimpleUnhealthyLabel(c: Context, aqi: Int?): String {
        val isIndonesia = isIndonesianLocale(c)
        if (aqi == null) return ""
        return when (aqi) {
            in 101..300 ->
                c.getString(
                    if (isIndonesia) R.string.unhealthy_id else R.string.unhealthy_en
                )

            else -> getSimpleCategoryLabel(c, aqi)
        }
    }

    /**
     * Because 101–300 is caught first, the sensitive-groups label of getCategoryLabel never comes
     * out of this fallback; getSensitiveGroupsLabel supplies that qualifier separately.
     */
    fun getUnhealthyLabel(c: Context, aqi: Int?): String {
        val isIndonesia = isIndonesianLocale(c)
        if (aqi == null) return ""
        return when (aqi) {
            in 101..300 ->
                c.getString(
                    if (isIndonesia) R.string.unhealthy_id else R.string.unhealthy_en
                )

            else -> getCategoryLabel(c, aqi)
        }
    }

    /**
     * Empty for every value outside 201–300, including null.
     */
    fun getVeryUnhealthyText(c: Context, aqi: Int?): String {
        val isIndonesia = isIndonesianLocale(c)
        if (aqi == null) return ""

        return when (aqi) {
            in 201..300 ->
                c.getString(
                    if (isIndonesia) R.string.very_id else R.string.very_en
                )

            else -> ""
        }
    }

    /**
     * Returns the same as getVeryUnhealthyText for every input.
     */
    fun getVeryUnhealthyLabel(c: Context, aqi: Int?): String {
        val isIndonesia = isIndonesianLocale(c)
        if (aqi == null) return ""

        return when (aqi) {
            in 201..300 ->
                c.getString(
                    if (isIndonesia) R.string.very_id else R.string.very_en
                )

            else -> ""
        }
    }

    /**
     * Non-empty only for 101–150, the band getCategoryLabel names for sensitive groups.
     */
    fun getSensitiveGroupsLabel(c: Context, aqi: Int?): String {
        val isIndonesia = isIndonesianLocale(c)
        if (aqi == null) return ""

        return when {
            aqi in 101..150 -> c.getString(if (isIndonesia) R.string.for_sensitive_id else R.string.for_sensitive_en)
            else -> ""
        }
    }

    /**
     * Five bands like getSimpleCategoryLabel; getRecommendationText is the six-band form.
     */
    fun getRecommendationTextSimple(c: Context, aqi: Int?): String {
        if (aqi == null) return ""
        val isIndonesia = isIndonesianLocale(c)

        val id = when {
            aqi < 51 -> if (isIndonesia) R.string.recommend_good_id else R.string.recommend_good_en
            aqi < 101 -> if (isIndonesia) R.string.recommend_moderate_id else R.string.recommend_moderate_en
            aqi < 201 -> if (isIndonesia) R.string.recommend_unhealthy_id else R.string.recommend_unhealthy_en
            aqi < 301 -> if (isIndonesia) R.string.recommend_very_unhealthy_id else R.string.recommend_very_unhealthy_en
            else -> if (isIndonesia) R.string.recommend_hazardous_id else R.string.recommend_hazardous_en
        }

        return c.getString(id)
    }

    /**
     * Five bands with no split at 151: 201–300 is red and 301 up is black. Null shares the grey
     * drawable with getWidgetBackgroundRes.
     */
    fun getIspuWidgetBackgroundRes(context: Context, aqi: Int?): Int {
        return when {
            aqi == null -> R.drawable.app_widget_radius_corner_grey
            aqi < 51 -> R.drawable.app_widget_radius_corner_ispu_green
            aqi < 101 -> R.drawable.app_widget_radius_corner_ispu_blue
            aqi < 201 -> R.drawable.app_widget_radius_corner_ispu_yellow
            aqi < 301 -> R.drawable.app_widget_radius_corner_ispu_red
            else -> R.drawable.app_widget_radius_corner_ispu_black
        }
    }

    /**
     * Black for 101–200, the band getIspuWidgetBackgroundRes draws yellow. Null counts as 0 and
     * gets white. The next three ForUnhealthy methods use the same range.
     */
    fun getLocationWidgetIconForUnhealthy(aqi: Int?): Int {
        return if ((aqi ?: 0) in (101..<201)) {
            R.drawable.location_widget_black
        } else {
            R.drawable.location_widget_white
        }
    }

    fun getPinWidgetIconForUnhealthy(aqi: Int?): Int {
        return if ((aqi ?: 0) in (101..<201)) {
            R.drawable.pin_widget_black
        } else {
            R.drawable.pin_widget_white
        }
    }

    fun getLogoIconForUnhealthy(aqi: Int?): Int {
        return if ((aqi ?: 0) in (101..<201)) {
            R.drawable.nafas_logo_black
        } else {
            R.drawable.nafas_logo_white
        }
    }

    fun getTextColorForUnhealthy(c: Context, aqi: Int?): Int {
        return if ((aqi ?: 0) in (101..<201)) {
            ContextCompat.getColor(c, R.color.black)
        } else {
            ContextCompat.getColor(c, R.color.white)
        }
    }

    /**
     * Takes the first configured locale; an empty list falls back to Locale.US, which gives the
     * English strings.
     */
    private fun currentLocale(c: Context): Locale =
        ConfigurationCompat.getLocales(c.resources.configuration)[0] ?: Locale.US

    /**
     * Needs both language id and country ID, so Indonesian with another country or with none gets
     * the _en strings.
     */
    private fun isIndonesianLocale(c: Context): Boolean = currentLocale(c) == Locale("id", "ID")

    /**
     * Six bands like getCategoryLabel, with its own recommendation for 101–150.
     */
    fun getRecommendationText(c: Context, aqi: Int?): String {
        if (aqi == null) return ""
        val isIndonesia = isIndonesianLocale(c)

        val id = when {
            aqi < 51 -> if (isIndonesia) R.string.recommend_good_id else R.string.recommend_good_en
            aqi < 101 -> if (isIndonesia) R.string.recommend_moderate_id else R.string.recommend_moderate_en
            aqi < 151 -> if (isIndonesia) R.string.recommend_unhealthy_sensitive_id else R.string.recommend_unhealthy_sensitive_en
            aqi < 201 -> if (isIndonesia) R.string.recommend_unhealthy_id else R.string.recommend_unhealthy_en
            aqi < 301 -> if (isIndonesia) R.string.recommend_very_unhealthy_id else R.string.recommend_very_unhealthy_en
            else -> if (isIndonesia) R.string.recommend_hazardous_id else R.string.recommend_hazardous_en
        }

        return c.getString(id)
    }
}
