// Stands where Android's view binding would generate a class from res/layout/nearest_unit.xml.
package binding

import android.view.LayoutInflater
import android.widget.LinearLayout
import id.co.nafas.android.R

/**
 * Binding for the nearest widget's unit screen.
 */
class NearestUnitBinding private constructor(val root: LinearLayout) {
    companion object {
        @JvmStatic
        fun inflate(inflater: LayoutInflater): NearestUnitBinding =
            NearestUnitBinding(inflater.inflate(R.layout.nearest_unit, null, false) as LinearLayout)
    }
}
