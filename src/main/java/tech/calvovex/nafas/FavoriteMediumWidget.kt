/*
 * Widget provider that reports FAV_MEDIUM as its type to ConfigurableWidgetProvider.
 */
package tech.calvovex.nafas

import app.widget.WidgetType

import widget.ConfigurableWidgetProvider

class FavoriteMediumWidget : ConfigurableWidgetProvider() {

    override fun getWidgetType(): WidgetType {
        return WidgetType.FAV_MEDIUM
    }

}
