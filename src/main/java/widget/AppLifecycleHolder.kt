/*
 * A single Lifecycle.State shared across the process, which stays null until some code assigns it.
 */
package widget

import androidx.lifecycle.Lifecycle

object AppLifecycleHolder {
    var lifecycleState: Lifecycle.State? = null
}
