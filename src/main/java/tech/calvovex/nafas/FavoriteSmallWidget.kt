/*
 * Widget provider that reports FAV_SMALL as its type to ConfigurableWidgetProvider.
 */
package tech.calvovex.nafas

import app.widget.WidgetType

import widget.ConfigurableWidgetProvider

class FavoriteSmallWidget : ConfigurableWidgetProvider() {

    override fun getWidgetType(): WidgetType {
        return WidgetType.FAV_SMALL
    }

}
