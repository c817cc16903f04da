package tech.calvovex.nafas

import appwidget.WidgetType

import widget.SimpleWidgetProvider

class NearestSmallWidget : SimpleWidgetProvider() {

    override fun getWidgetType(): WidgetType {
        return WidgetType.NEAREST_SMALL
    }
}
