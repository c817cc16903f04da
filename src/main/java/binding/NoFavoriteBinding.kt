// Stands where Android's view binding would generate a class from res/layout/no_favorite.xml.
package binding

import android.view.LayoutInflater
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import id.co.nafas.android.R

/**
 * Binding for the screen shown when there are no favorite sensors.
 */
class NoFavoriteBinding private constructor(
    val root: LinearLayout,
    val descriptionText: TextView,
    val addFavoriteButton: Button
) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): NoFavoriteBinding {
            val root = inflater.inflate(R.layout.no_favorite, null, false) as LinearLayout
            return NoFavoriteBinding(
                root,
                root.findViewById(R.id.description_text),
                root.findViewById(R.id.add_favorite_button)
            )
        }
    }
}
