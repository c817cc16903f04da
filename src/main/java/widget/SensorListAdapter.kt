/*
 * RecyclerView adapter that lists favorite sensors with at most one selected row, marked by a
 * visible icon. The Context given at construction also serves as the selection listener. A row
 * click moves the selection, rebinds the old and new rows, then reports the item. Binding, clicks
 * and the host's setSelectedPosition all share selectedPosition.
 */
package widget

import android.content.Context
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import id.co.nafas.android.R
import model.FavoriteSensorItemModel

class SensorListAdapter(context: Context, itemList: List<FavoriteSensorItemModel>) :
    RecyclerView.Adapter<SensorListAdapter.SensorViewHolder>() {
    private val items: List<FavoriteSensorItemModel>
    private var callback: SensorSelectListener? = null

    /**
     * NO_POSITION (-1) means no row is selected, so no row shows the icon until a click or
     * setSelectedPosition sets an index.
     */
    private var selectedPosition = RecyclerView.NO_POSITION

    init {
        this.items = itemList
        // A context that does not implement SensorSelectListener fails this cast, and construction
        // rethrows with a more specific message.
        this.callback = try {
            context as SensorSelectListener?
        } catch (e: ClassCastException) {
            throw ClassCastException("Activity must implement AdapterCallback.")
        }
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorViewHolder {
        val view: View =
            LayoutInflater.from(parent.context).inflate(R.layout.sensor_item, parent, false)
        return SensorViewHolder(view)
    }

    /**
     * This only stores the index. The caller must notify the adapter for the icon to appear, as
     * SensorPickActivity does after attaching the adapter.
     */
    fun setSelectedPosition(position: Int) {
        this.selectedPosition = position
    }

    override fun getItemCount(): Int {
        return items.size
    }

    override fun onBindViewHolder(holder: SensorViewHolder, position: Int) {
        val item: FavoriteSensorItemModel = items[position]
        holder.nameText.setText(item.name)

        // The region line shows only when both district and city exist, as "district, city".
        // Otherwise it is hidden so a recycled view does not keep text from a previous row.
        if (item.city != null && item.district != null) {
            holder.regionText.visibility = View.VISIBLE
            holder.regionText.setText(item.district + ", " + item.city)
        } else {
            holder.regionText.visibility = View.GONE
        }

        holder.iconView.setVisibility(if (position == selectedPosition) View.VISIBLE else View.GONE)

        // position and item are captured when the row is bound, and the listener is replaced on
        // every bind.
        holder.itemView.setOnClickListener { v: View? ->
            try {
                if (selectedPosition >= 0) {
                    Log.d(
                        "TESTING",
                        "adapter on click new " + items[position].name + " selected: " + items[selectedPosition].name
                    )
                } else {
                    Log.d(
                        "TESTING",
                        "adapter on click no older position"
                    )
                }
                // The old index must be notified before it is overwritten. For example, with row 2
                // selected and row 5 clicked, row 2 rebinds with its icon hidden and row 5 rebinds
                // with its icon shown.
                notifyItemChanged(selectedPosition)
                selectedPosition = position
                notifyItemChanged(selectedPosition)

                // The callback runs after the selection is updated. In SensorPickActivity it saves
                // the sensor and closes the screen.
                callback?.onSensorSelected(item)
            } catch (e: ClassCastException) {
            }
        }
    }

    /**
     * Looks up the name, region and selection-icon views once per inflated row so binding can
     * reuse them.
     */
    class SensorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        val nameText: TextView = view.findViewById(R.id.sensor_item_name)
        val regionText: TextView = view.findViewById(R.id.sensor_item_region)
        val iconView: ImageView = view.findViewById(R.id.selected_icon)
    }

    interface SensorSelectListener {
        fun onSensorSelected(sensor: FavoriteSensorItemModel)
    }
}
