/*
 * Widget configuration screen that only chooses the display unit for one widget id. The spinner's
 * current choice is kept in selectedUnit, and nothing is stored until submit. Submit saves the
 * unit through SensorWidgetLogic, redraws through the subclass's updateWidget, and returns
 * RESULT_OK with the id. Leaving without submitting keeps the cancelled result set at startup.
 */
package widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.Spinner
import app.widget.SensorWidgetLogic
import binding.NearestUnitBinding
import id.co.nafas.android.R

abstract class UnitConfigActivity : Activity() {
    abstract fun updateWidget(context: Context, appWidgetId: Int)
    private lateinit var nearestBinding: NearestUnitBinding
    private var widgetId: Int = 0
    private lateinit var submitBtn: Button
    /**
     * It starts as AQI and the spinner listener overwrites it, so submit stores the last item the
     * spinner reported.
     */
    private var selectedUnit: String? = "AQI"

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cancelled result is set first so that leaving before submit reports cancellation.
        setResult(RESULT_CANCELED)

        intent.extras?.let {
            widgetId = it.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        // widgetId stays 0, which equals INVALID_APPWIDGET_ID, when the intent has no extras.
        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        nearestBinding = NearestUnitBinding.inflate(layoutInflater)
        setContentView(nearestBinding.root)

        submitBtn = findViewById(R.id.nearest_submit_btn)
        submitBtn.setOnClickListener { onSubmitClick(this, it) }

        val unitSpinner = findViewById<Spinner>(R.id.unit_spinner)
        val units = arrayOf<String>("AQI", "PM2.5")

        val adapter = ArrayAdapter(
            this,
            android.R.layout.simple_spinner_dropdown_item,
            units
        )
        unitSpinner.setAdapter(adapter)

        // This local shadows the selectedUnit field. It only positions the spinner and does not
        // change what submit will save.
        val selectedUnit = SensorWidgetLogic.getInstance().loadUnit(
            getApplicationContext(),
            widgetId
        )

        // A missing saved unit defaults to AQI. An unrecognized value gives -1 and leaves the
        // spinner on its first item.
        val unitPos = units.indexOf(selectedUnit ?: "AQI")
        if (unitPos >= 0) {
            unitSpinner.setSelection(unitPos)
        }

        unitSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(
                parent: AdapterView<*>,
                view: View?,
                i: Int,
                id: Long
            ) {
                val unitName = parent.getItemAtPosition(i).toString()
                // This only records the choice, and storage waits for the submit button.
                setSelectedUnit(this@UnitConfigActivity, unitName)
            }

            override fun onNothingSelected(parent: AdapterView<*>) {
            }
        })
    }

    private fun saveUnitAndFinish(unit: String?) {
        // The non-null assertion throws if selectedUnit is null. The field starts as AQI and the
        // listener always passes a toString() result.
        SensorWidgetLogic.getInstance().saveUnit(this, widgetId, unit!!)
        updateWidget(this, widgetId)

        Intent().apply { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId) }
            .also { resultValue -> setResult(RESULT_OK, resultValue) }

        finish()
    }

    companion object {
        /**
         * The companion reaches the private selectedUnit field through the activity passed in.
         */
        fun setSelectedUnit(activity: UnitConfigActivity, unit: String?) {
            activity.selectedUnit = unit
        }

        private fun onSubmitClick(activity: UnitConfigActivity, view: View) {
            activity.saveUnitAndFinish(activity.selectedUnit)
        }
    }
}
