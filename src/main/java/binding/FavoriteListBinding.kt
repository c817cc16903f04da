// Stands where Android's view binding would generate a class from res/layout/favorite_list.xml.
package binding

import android.view.LayoutInflater
import android.widget.LinearLayout
import id.co.nafas.android.R

/**
 * Binding for the favorite sensor list screen.
 */
class FavoriteListBinding private constructor(val root: LinearLayout) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): FavoriteListBinding =
            FavoriteListBinding(inflater.inflate(R.layout.favorite_list, null, false) as LinearLayout)
    }
}
