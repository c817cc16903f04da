/*
 * A saved favourite sensor, with an explicit serial name that does not depend on the package.
 */
package model

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
@SerialName("tech.calvovex.nafas.model.FavoriteSensorItemModel")
data class FavoriteSensorItemModel(
    val uuid: String,
    val name: String,
    val district: String?,
    val city: String?
)
