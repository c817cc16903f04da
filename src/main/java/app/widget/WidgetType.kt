/*
 * Widget variants; each except UNKNOWN maps to a provider class and a small or medium layout.
 */
package app.widget

enum class WidgetType {
    NEAREST_SMALL,
    NEAREST_MEDIUM,
    FAV_SMALL,
    FAV_MEDIUM,
    UNKNOWN
}
