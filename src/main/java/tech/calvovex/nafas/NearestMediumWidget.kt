/*
 * Widget provider that reports NEAREST_MEDIUM as its type to SimpleWidgetProvider.
 */
package tech.calvovex.nafas

import app.widget.WidgetType

import widget.SimpleWidgetProvider

class NearestMediumWidget : SimpleWidgetProvider() {

    override fun getWidgetType(): WidgetType {
        return WidgetType.NEAREST_MEDIUM
    }

}
