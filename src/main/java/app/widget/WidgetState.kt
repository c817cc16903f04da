/*
 * Display states of a widget, each mapped to a layout by getLayoutRes.
 */
package app.widget

enum class WidgetState{
    NO_CONNECTION,
    NO_DATA,
    LOADING,
    OK
}
