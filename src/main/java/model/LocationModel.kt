/*
 * Coordinates in which either part may be absent, for example when no location fix exists.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.calvovex.nafas.model.LocationModel")
data class LocationModel(
    val latitude: Double?,
    val longitude: Double?
)
