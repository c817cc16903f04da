/*
 * Widget configuration screen that picks a favorite sensor and a display unit for one widget id.
 * It first sets a cancelled result, reads the id from the launching intent, and loads the
 * favorites list. An empty list shows a prompt that links to adding favorites; otherwise the
 * screen shows a unit spinner and the sensor list. Picking a sensor saves it through
 * FavoriteWidgetLogic, asks the subclass to redraw, and returns RESULT_OK with the id.
 */
package widget

import android.app.Activity
import android.appwidget.AppWidgetManager
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.text.Spannable
import android.text.SpannableStringBuilder
import android.text.SpannedString
import android.text.style.StyleSpan
import android.util.Log
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Spinner
import androidx.core.net.toUri
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import app.widget.FavoriteWidgetLogic
import app.widget.SensorWidgetLogic
import binding.FavoriteListBinding
import binding.NoFavoriteBinding
import id.co.nafas.android.R
import model.FavoriteSensorItemModel

abstract class SensorPickActivity : Activity(), SensorListAdapter.SensorSelectListener {
    /**
     * Subclasses redraw the widget here. It is called after the sensor is saved and before the OK
     * result is set.
     */
    abstract fun updateWidget(context: Context, appWidgetId: Int)

    /**
     * This is only initialized in the non-empty-list branch.
     */
    private lateinit var favoriteBinding: FavoriteListBinding
    /**
     * It starts at 0, which equals INVALID_APPWIDGET_ID, so an intent without extras also ends the
     * screen below.
     */
    private var widgetId: Int = 0
    private val onAddFavoriteClick: View.OnClickListener =
        View.OnClickListener { view: View ->
            openAddFavoritePage(
                this,
                view
            )
        }

    /**
     * The adapter calls this after marking the tapped row.
     */
    override fun onSensorSelected(sensor: FavoriteSensorItemModel) {
        saveSensorAndFinish(sensor)
    }

    public override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cancelled result is set first so that any early exit reports cancellation to the
        // widget host.
        setResult(RESULT_CANCELED)

        intent.extras?.let {
            widgetId = it.getInt(
                AppWidgetManager.EXTRA_APPWIDGET_ID,
                AppWidgetManager.INVALID_APPWIDGET_ID
            )
        }

        if (widgetId == AppWidgetManager.INVALID_APPWIDGET_ID) {
            finish()
            return
        }

        val controller = FavoriteWidgetLogic.getInstance()
        val list = controller.loadSensorList(this)
        // A null list and an empty list both take the no-favorite branch.
        if (list.isNullOrEmpty()) {
            val noFavoriteBinding = NoFavoriteBinding.inflate(layoutInflater)
            setContentView(noFavoriteBinding.root)
            // The description is built from five string parts, with parts 2 and 4 in bold.
            val descriptionString = SpannableStringBuilder()

            descriptionString.append(getString(R.string.no_favorite_desc_1_en))
            // length records where the bold part starts, and the span covers from there to the new
            // end. For example, a 10-char part 1 and a 6-char part 2 make the range [10,16) bold.
            var length = descriptionString.length

            var styleSpan = StyleSpan(Typeface.BOLD)
            descriptionString.append(getString(R.string.no_favorite_desc_2_en))
            descriptionString.setSpan(
                styleSpan,
                length,
                descriptionString.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            descriptionString.append(getString(R.string.no_favorite_desc_3_en))

            length = descriptionString.length
            styleSpan = StyleSpan(Typeface.BOLD)
            descriptionString.append(getString(R.string.no_favorite_desc_4_en))
            descriptionString.setSpan(
                styleSpan,
                length,
                descriptionString.length,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE
            )

            descriptionString.append(getString(R.string.no_favorite_desc_5_en))

            // The view receives an immutable copy of the built text.
            noFavoriteBinding.descriptionText.text = SpannedString(descriptionString)
            noFavoriteBinding.addFavoriteButton.setOnClickListener(onAddFavoriteClick)
        } else {
            favoriteBinding = FavoriteListBinding.inflate(layoutInflater)
            setContentView(favoriteBinding.root)

            val unitSpinner = findViewById<Spinner>(R.id.unit_spinner)
            // The array order fixes the spinner positions: AQI is 0 and PM2.5 is 1.
            val units = arrayOf<String>("AQI", "PM2.5")

            val adapter = ArrayAdapter(
                this,
                android.R.layout.simple_spinner_dropdown_item,
                units
            )

            unitSpinner.setAdapter(adapter)

            val selectedUnit = SensorWidgetLogic.getInstance().loadUnit(
                getApplicationContext(),
                widgetId
            )

            // A missing saved unit defaults to AQI. An unrecognized value gives -1, which skips
            // setSelection and leaves the spinner on its first item.
            val unitPos = units.indexOf(selectedUnit ?: "AQI")

            if (unitPos >= 0) {
                unitSpinner.setSelection(unitPos)
            }

            // Each selection report is saved at once, independent of picking a sensor, so a unit
            // change persists even if the screen is later cancelled.
            unitSpinner.setOnItemSelectedListener(object : AdapterView.OnItemSelectedListener {
                override fun onItemSelected(
                    parent: AdapterView<*>,
                    view: View?,
                    i: Int,
                    id: Long
                ) {
                    val unitName = parent.getItemAtPosition(i).toString()
                    SensorWidgetLogic.getInstance().saveUnit(
                        this@SensorPickActivity,
                        widgetId,
                        unitName
                    )
                }

                override fun onNothingSelected(parent: AdapterView<*>) {
                }
            })

            val recyclerView = findViewById<RecyclerView>(R.id.sensor_list_view)

            recyclerView.setLayoutManager(LinearLayoutManager(this))
            // Passing this makes the activity the adapter's listener, which satisfies the cast in
            // the adapter's constructor.
            val sensorAdapter = SensorListAdapter(this, list)
            recyclerView.setAdapter(sensorAdapter)

            // indexOf compares with equals and gives -1 when nothing is saved or the saved sensor
            // is no longer in the list.
            val currentIdx = list.indexOf(
                FavoriteWidgetLogic.getInstance().loadSavedSensor(
                    this,
                    widgetId
                )
            )
            Log.d("TESTING", "index current favorite $currentIdx")

            if (currentIdx >= 0) {
                Log.d(
                    "TESTING",
                    "index current favorite " + list[currentIdx].name
                )
                // The adapter is already attached, so the row must be notified to rebind with its
                // icon.
                sensorAdapter.setSelectedPosition(currentIdx)
                sensorAdapter.notifyItemChanged(currentIdx)
            }
        }
    }

    /**
     * The order is save, redraw, then set RESULT_OK with the widget id extra and finish.
     */
    private fun saveSensorAndFinish(sensor: FavoriteSensorItemModel) {
        val controller = FavoriteWidgetLogic.getInstance()

        controller.saveSensor(this, widgetId, sensor)
        updateWidget(this, widgetId)

        Intent().apply { putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId) }
            .also { resultValue -> setResult(RESULT_OK, resultValue) }

        finish()
    }

    companion object {
        /**
         * Opens the add-favorite web page, then ends configuration as cancelled because no sensor
         * was chosen.
         */
        private fun openAddFavoritePage(activity: SensorPickActivity, view: View) {
            val uri = ("https://app.example" + "/addfavorite").toUri()
            val intent = Intent(Intent.ACTION_VIEW).apply {
                data = uri
            }

            activity.startActivity(intent)
            activity.setResult(Activity.RESULT_CANCELED)
            activity.finish()
        }
    }
}
