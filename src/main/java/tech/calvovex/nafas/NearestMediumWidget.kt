package tech.calvovex.nafas

import appwidget.WidgetType

import widget.SimpleWidgetProvider

class NearestMediumWidget : SimpleWidgetProvider() {

    override fun getWidgetType(): WidgetType {
        return WidgetType.NEAREST_MEDIUM
    }

}
