/*
 * Checks SensorModel's JSON decoding and formatting. CustomAqiSerializer reads an aqi given as a
 * JSON number or string and keeps it as text, rejects an object, and refuses a decoder that is not
 * JSON. DateSerializer round-trips a date as date-and-time text. getFormattedTill and getUri fall
 * back to a dash and null when fields are missing.
 */
package model

import java.text.ParseException
import java.util.Calendar
import kotlinx.serialization.descriptors.SerialDescriptor
import kotlinx.serialization.encoding.AbstractDecoder
import kotlinx.serialization.json.Json
import kotlinx.serialization.modules.EmptySerializersModule
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ModelsTest {

    private fun sensor(json: String) = Json.decodeFromString(SensorModel.serializer(), json)

    @Test
    fun aqiReadsStringsAndNumbersAsTextOnlyFromJson() {
        val s = sensor("""{"uuid":"u","name":"n","aqi":42,"pm25":"41.3","till":null}""")
        // A numeric 42 comes back as the text 42.0.
        assertEquals("42.0", s.aqi)
        assertEquals("41.3", s.pm25)
        assertThrows(IllegalArgumentException::class.java) {
            sensor("""{"uuid":"u","name":"n","aqi":{"v":1},"pm25":null,"till":null}""")
        }
        val notJson = object : AbstractDecoder() {
            override val serializersModule = EmptySerializersModule()
            override fun decodeElementIndex(descriptor: SerialDescriptor) = 0
        }
        assertThrows(IllegalStateException::class.java) { CustomAqiSerializer.deserialize(notJson) }
    }

    @Test
    fun dateTextAndSensorFormatting() {
        // Milliseconds are zeroed because the text form holds whole seconds; otherwise the round
        // trip would not compare equal.
        val till = Calendar.getInstance().apply { set(2024, Calendar.MARCH, 7, 14, 5, 9); set(Calendar.MILLISECOND, 0) }.time
        val text = Json.encodeToString(DateSerializer, till)
        assertEquals("\"2024-03-07 14:05:09\"", text)
        assertEquals(till, Json.decodeFromString(DateSerializer, text))
        // A date in another format fails with ParseException.
        assertThrows(ParseException::class.java) { Json.decodeFromString(DateSerializer, "\"07/03/2024\"") }

        val s = SensorModel("5b1e", "n", null, null, till)
        // Shown as hour:minute, then the month abbreviation and day.
        assertEquals("14:05, Mar 07", s.getFormattedTill())
        assertEquals("https://aqi.example/outdoor/5b1e?widget=1", s.getUri().toString())
        val empty = SensorModel(null, null, null, null, null)
        assertEquals("-", empty.getFormattedTill())
        assertNull(empty.getUri())
    }
}
