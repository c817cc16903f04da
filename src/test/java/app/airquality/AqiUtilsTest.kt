/*
 * Table-driven checks of two PM2.5-to-index conversions; each case puts its input in the failure
 * message.
 */
package app.airquality

import org.junit.Assert.assertEquals
import org.junit.Test

class AqiUtilsTest {

    private fun check(f: (Double?) -> Int?, cases: Map<Double?, Int?>) =
        cases.forEach { (pm25, aqi) -> assertEquals("pm25 $pm25", aqi, f(pm25)) }

    /**
     * The cases show rounding to one decimal before the table is used: 12.04 stays 50 and 12.06
     * gives 51. Everything above 500.4 caps at 500, negative input and NaN give 0, and null gives
     * null.
     */
    @Test
    fun aqiInterpolatesWithinBreakpointsAfterRoundingAndCaps() = check(AqiUtils::pm25ToAqi, mapOf(
        0.0 to 0, 12.0 to 50, 12.04 to 50, 12.06 to 51, 35.4 to 100, 35.5 to 101, 41.3 to 115,
        55.4 to 150, 55.5 to 151, 150.4 to 200, 150.5 to 201, 250.4 to 300, 250.5 to 301,
        350.4 to 400, 350.5 to 401, 500.4 to 500, 500.5 to 500, Double.POSITIVE_INFINITY to 500,
        null to null, -1.0 to 0, Double.NaN to 0
    ))

    @Test
    fun ispuUsesItsOwnTable() = check(AqiUtils::pm25ToAqiAlt, mapOf(
        15.5 to 50, 15.54 to 50, 15.56 to 51, 55.4 to 100, 55.5 to 101, 150.4 to 200, 150.5 to 201,
        250.5 to 301, 350.5 to 401, 500.5 to 500, null to null, -0.5 to 0, Double.NaN to 0
    ))
}
