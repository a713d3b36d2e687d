/*
 * Backs a RecyclerView list of Android sensors whose rows expand to show live readings and a
 * sampling-rate picker. The host supplies the list through updateSensors and pushes readings
 * through updateSensorValues. Row state lives in maps keyed by Sensor (open rows, last readings,
 * spinner choice, value TextViews), so it outlives view recycling. onBindViewHolder rebuilds a row
 * from those maps, the header click toggles expansion and reports it through onSensorClick, and
 * the spinner or apply button reports rates through onSamplingRateChanged. Readings reach the
 * screen by rewriting cached value TextViews or, when their count differs, by rebinding the row.
 */
package com.example.sensorlist

import android.hardware.Sensor
import android.hardware.SensorManager
import android.animation.ObjectAnimator
import android.os.Handler
import android.os.Looper
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AccelerateDecelerateInterpolator
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

/**
 * onSensorClick gets the sensor and its new expanded state; onSamplingRateChanged gets either a
 * SensorManager delay constant or a custom period in microseconds.
 */
class SensorAdapter(
    private val onSensorClick: (Sensor, Boolean) -> Unit,
    private val onSamplingRateChanged: (Sensor, Int) -> Unit
) : RecyclerView.Adapter<SensorAdapter.SensorViewHolder>() {
    private var currentAnimator: ObjectAnimator? = null
    private var sensors: List<Sensor> = emptyList()
    /**
     * Latest readings per sensor, kept even while collapsed so opening a row shows the last known
     * values.
     */
    private var sensorValues: MutableMap<Sensor, List<Float>> = mutableMapOf()
    /**
     * Sensors whose detail rows are open; checked on bind, on spinner changes and before pushing
     * readings.
     */
    private var expandedSensors: MutableSet<Sensor> = mutableSetOf()
    /**
     * Value TextViews of each open row in reading order; dropped on collapse or recycle so
     * in-place updates never write into a reused view.
     */
    private val valueViews = mutableMapOf<Sensor, List<TextView>>()
    /**
     * Spinner index per sensor; a missing entry means the default index 2, the SENSOR_DELAY_NORMAL
     * entry.
     */
    private val spinnerSelections = mutableMapOf<Sensor, Int>()

    /**
     * Index order matters: CUSTOM_RATE_POSITION must stay the index of the delay -1 entry, and
     * index 2 is the default selection.
     */
    private val samplingRates = listOf(
        SamplingRate("极快 (0ms)", SensorManager.SENSOR_DELAY_FASTEST),
        SamplingRate("游戏 (20ms)", SensorManager.SENSOR_DELAY_GAME),
        SamplingRate("普通 (200ms)", SensorManager.SENSOR_DELAY_NORMAL),
        SamplingRate("界面 (60ms)", SensorManager.SENSOR_DELAY_UI),
        SamplingRate("自定义", -1)
    )

    /**
     * Posts to the main looper so readings arriving from any thread touch views only on the UI
     * thread.
     */
    private val handler = Handler(Looper.getMainLooper())

    companion object {
        const val CUSTOM_RATE_POSITION = 4
        // A 200000 µs period, which frequencyHz reports as 5 Hz alongside SENSOR_DELAY_NORMAL.
        const val SENSOR_DELAY_200MS = 200000
    }

    /**
     * Holds one row's views plus that row's running animator, so cancelling a toggle affects only
     * this row.
     */
    class SensorViewHolder(view: View) : RecyclerView.ViewHolder(view) {
        var currentAnimator: ObjectAnimator? = null
        val headerLayout: LinearLayout = view.findViewById(R.id.headerLayout)
        val nameTextView: TextView = view.findViewById(R.id.sensorName)
        val valuesLayout: LinearLayout = view.findViewById(R.id.valuesLayout)
        val sensorType: TextView = view.findViewById(R.id.sensorType)
        val sensorValues: LinearLayout = view.findViewById(R.id.sensorValues)
        val expandIcon: ImageView = view.findViewById(R.id.expandIcon)
        val samplingRateSpinner: Spinner = view.findViewById(R.id.samplingRateSpinner)
        val customRateLayout: LinearLayout = view.findViewById(R.id.customRateLayout)
        val customRateInput: EditText = view.findViewById(R.id.customRateInput)
        val applyCustomRate: Button = view.findViewById(R.id.applyCustomRate)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SensorViewHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.item_sensor, parent, false)
        return SensorViewHolder(view)
    }

    override fun onBindViewHolder(holder: SensorViewHolder, position: Int) {
        val sensor = sensors[position]
        // The tag lets onViewRecycled find which sensor this holder last showed.
        holder.headerLayout.tag = sensor
        holder.nameTextView.text = sensor.name
        holder.sensorType.text = "类型: ${sensor.stringType}"
        // Clears rows left from a previous sensor before the expanded check decides whether to
        // rebuild them.
        holder.sensorValues.removeAllViews()
        
        val isExpanded = expandedSensors.contains(sensor)
        holder.valuesLayout.visibility = if (isExpanded) View.VISIBLE else View.GONE
        // Matches the end angle of the toggle animation: 180 when open, 0 when closed.
        holder.expandIcon.rotation = if (isExpanded) 180f else 0f

        setupSpinner(holder, sensor)
        if (isExpanded) {
            updateSensorValuesDisplay(holder.sensorValues, sensor)
        }
        setupClickListener(holder, sensor)
    }

    private fun setupSpinner(holder: SensorViewHolder, sensor: Sensor) {
        val context = holder.itemView.context
        // The custom entry keeps its bare name, delay 0 (SENSOR_DELAY_FASTEST) gets a fixed
        // suffix, and the others show frequencyHz; for example SENSOR_DELAY_GAME shows 50.0 Hz.
        val rateNames = samplingRates.map { rate ->
            if (rate.delay == -1) {
                rate.name
            } else {
                "${rate.name} (${if (rate.delay == 0) "最快速度" else String.format("%.1f Hz", rate.frequencyHz)})"
            }
        }

        ArrayAdapter(context, android.R.layout.simple_spinner_item, rateNames).apply {
            setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item)
            // The listener is detached before the new adapter and saved selection are set, so the
            // previous binding's listener does not record or report them.
            holder.samplingRateSpinner.onItemSelectedListener = null
            holder.samplingRateSpinner.adapter = this
        }

        val savedSelection = spinnerSelections[sensor] ?: 2
        // Passing false jumps straight to the saved index without animating.
        holder.samplingRateSpinner.setSelection(savedSelection, false)

        holder.samplingRateSpinner.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onItemSelected(parent: AdapterView<*>?, view: View?, pos: Int, id: Long) {
                // The choice is remembered even while collapsed, but it is only acted on while the
                // row is open.
                spinnerSelections[sensor] = pos
                if (expandedSensors.contains(sensor)) {
                    try {
                        // The custom entry only reveals the input field; the rate itself is sent
                        // by the apply button.
                        if (pos == CUSTOM_RATE_POSITION) {
                            holder.customRateLayout.visibility = View.VISIBLE
                        } else {
                            holder.customRateLayout.visibility = View.GONE
                            // Sends the entry's SensorManager constant unchanged.
                            onSamplingRateChanged(sensor, samplingRates[pos].delay)
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            }

            override fun onNothingSelected(parent: AdapterView<*>?) {
                holder.customRateLayout.visibility = View.GONE
            }
        }

        // 为自定义采样率的应用按钮添加点击事件
        holder.applyCustomRate.setOnClickListener {
            try {
                // Input is in milliseconds; empty, non-numeric, zero or negative input is ignored.
                val rate = holder.customRateInput.text.toString().toIntOrNull()
                if (rate != null && rate > 0) {
                    // Example: 20 ms becomes 20000, sent as a microsecond period.
                    val delayMicros = rate * 1000 // 转换为微秒
                    onSamplingRateChanged(sensor, delayMicros)
                }
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
    }

    private fun setupClickListener(holder: SensorViewHolder, sensor: Sensor) {
        holder.headerLayout.setOnClickListener {
            val wasExpanded = expandedSensors.contains(sensor)
            // Cancels an unfinished toggle so two animators do not drive the icon at once.
            holder.currentAnimator?.cancel()
            
            // Rotates from the current state's angle to the other one: 0 to 180 on expand and back
            // on collapse.
            ObjectAnimator.ofFloat(holder.expandIcon, View.ROTATION, 
                if (wasExpanded) 180f else 0f, 
                if (wasExpanded) 0f else 180f
            ).apply {
                duration = 300
                interpolator = AccelerateDecelerateInterpolator()
                start()
                holder.currentAnimator = this
            }

            if (wasExpanded) {
                expandedSensors.remove(sensor)
                // A collapsed row has no live value views left to update.
                valueViews.remove(sensor)
            } else {
                expandedSensors.add(sensor)
            }

            holder.valuesLayout.visibility = if (wasExpanded) View.GONE else View.VISIBLE
            // Reports the new state, which is true when the row has just opened.
            onSensorClick(sensor, !wasExpanded)
            if (!wasExpanded) {
                // Builds the rows from the last stored readings, or from a single zero if none
                // have arrived yet.
                updateSensorValuesDisplay(holder.sensorValues, sensor)
            }
        }
    }

    private fun updateSensorValuesDisplay(container: LinearLayout, sensor: Sensor) {
        container.removeAllViews()
        // A single 0 reading stands in until updateSensorValues supplies data.
        val values = sensorValues[sensor] ?: List(1) { 0f }

        // baseLabel and unit feed the generic label cases below; types without an entry get a
        // generic label and no unit.
        val context = container.context
        val views = mutableListOf<TextView>()

        // 根据传感器类型确定显示标签
        val baseLabel = when (sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> "加速度"
            Sensor.TYPE_MAGNETIC_FIELD -> "磁场"
            Sensor.TYPE_GYROSCOPE -> "角速度"
            Sensor.TYPE_LIGHT -> "光照"
            Sensor.TYPE_PRESSURE -> "压力"
            Sensor.TYPE_PROXIMITY -> "距离"
            Sensor.TYPE_GRAVITY -> "重力"
            Sensor.TYPE_LINEAR_ACCELERATION -> "线性加速度"
            Sensor.TYPE_ROTATION_VECTOR -> "旋转矢量"
            Sensor.TYPE_RELATIVE_HUMIDITY -> "湿度"
            Sensor.TYPE_AMBIENT_TEMPERATURE -> "温度"
            Sensor.TYPE_ORIENTATION -> "方向"
            Sensor.TYPE_GAME_ROTATION_VECTOR -> "游戏旋转矢量"
            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> "地磁旋转矢量"
            Sensor.TYPE_HEART_RATE -> "心率"
            Sensor.TYPE_SIGNIFICANT_MOTION -> "显著运动"
            Sensor.TYPE_STEP_DETECTOR -> "步数检测"
            Sensor.TYPE_STEP_COUNTER -> "步数"
            else -> "数值"
        }

        // 根据传感器类型确定单位
        val unit = when (sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> "m/s²"
            Sensor.TYPE_MAGNETIC_FIELD -> "μT"
            Sensor.TYPE_ORIENTATION -> "°"
            Sensor.TYPE_GYROSCOPE -> "rad/s"
            Sensor.TYPE_LIGHT -> "lux"
            Sensor.TYPE_PRESSURE -> "hPa"
            Sensor.TYPE_PROXIMITY -> "cm"
            Sensor.TYPE_GRAVITY -> "m/s²"
            Sensor.TYPE_LINEAR_ACCELERATION -> "m/s²"
            Sensor.TYPE_RELATIVE_HUMIDITY -> "%"
            Sensor.TYPE_AMBIENT_TEMPERATURE -> "°C"
            Sensor.TYPE_HEART_RATE -> "bpm"
            else -> ""
        }

        // Builds one horizontal row per reading, with the label weighted to fill the width and the
        // value at the end.
        for (i in values.indices) {
            val valueLayout = LinearLayout(context).apply {
                orientation = LinearLayout.HORIZONTAL
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.MATCH_PARENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    topMargin = if (i > 0) 8 else 0
                }
            }

            // 根据传感器类型确定显示标签
            val labelPair = when {
                sensor.type == Sensor.TYPE_LIGHT -> {
                    when (i) {
                        0 -> Pair("环境光照强度", "lux")
                        else -> Pair("数值 ${i + 1}", "")
                    }
                }
                // 处理三轴传感器
                values.size == 3 && i < 3 -> {
                    val axis = when (i) {
                        0 -> "X轴"
                        1 -> "Y轴"
                        2 -> "Z轴"
                        else -> ""
                    }
                    Pair("$baseLabel $axis", unit)
                }
                // 特殊处理旋转向量传感器（x*sin(θ/2), y*sin(θ/2), z*sin(θ/2), cos(θ/2), 精度）
                sensor.type == Sensor.TYPE_ROTATION_VECTOR || 
                sensor.type == Sensor.TYPE_GAME_ROTATION_VECTOR || 
                sensor.type == Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> {
                    when (i) {
                        0 -> Pair("x*sin(θ/2)", "")
                        1 -> Pair("y*sin(θ/2)", "")
                        2 -> Pair("z*sin(θ/2)", "")
                        3 -> Pair("cos(θ/2)", "")
                        4 -> Pair("精度", "")
                        else -> Pair("$baseLabel ${i + 1}", unit)
                    }
                }
                // 处理未校准的传感器
                values.size == 6 && i < 6 -> {
                    when (i) {
                        // 未校准的原始数据值 (0-2)
                        0, 1, 2 -> {
                            val axis = when (i) {
                                0 -> "X轴"
                                1 -> "Y轴"
                                2 -> "Z轴"
                                else -> ""
                            }
                            Pair("$baseLabel 未校准 $axis", unit)
                        }
                        // 偏差数据 (3-5)
                        3, 4, 5 -> {
                            val axis = when (i) {
                                3 -> "X轴"
                                4 -> "Y轴"
                                5 -> "Z轴"
                                else -> ""
                            }
                            Pair("$baseLabel 偏差 $axis", unit)
                        }
                        else -> Pair("$baseLabel ${i + 1}", unit)
                    }
                }
                else -> {
                    // Example: a single pressure reading gets the bare label, while two readings
                    // get indices 1 and 2.
                    Pair("$baseLabel${if (values.size > 1) " ${i + 1}" else ""}", unit)
                }
            }

            val labelText = labelPair.first
            val unitText = labelPair.second
            
            val label = TextView(context).apply {
                // The unit is appended in parentheses only when it is non-empty; for example
                // accelerometer X gets its label followed by (m/s²).
                text = "$labelText${if (unitText.isNotEmpty()) " ($unitText)" else ""}: "
                layoutParams = LinearLayout.LayoutParams(
                    0,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                ).apply {
                    weight = 1f
                }
            }

            val value = TextView(context).apply {
                // Shows three decimals, so 9.80665 becomes 9.807; updateSensorValues uses the same
                // format.
                text = String.format("%.3f", values[i])
                layoutParams = LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT
                )
            }

            // Only value views are cached, in reading-index order, so later readings can be
            // matched to them by index.
            views.add(value)
            valueLayout.addView(label)
            valueLayout.addView(value)
            container.addView(valueLayout)
        }

        // Replaces any earlier view list for this sensor.
        valueViews[sensor] = views
    }

    override fun getItemCount() = sensors.size

    fun updateSensors(newSensors: List<Sensor>) {
        sensors = newSensors
        // Full refresh; per-sensor state in the maps is kept for sensors that appear again.
        notifyDataSetChanged()
    }

    fun updateSensorValues(sensor: Sensor, values: List<Float>) {
        // Stored before the expanded check so that opening the row later shows the newest reading.
        sensorValues[sensor] = values
        if (expandedSensors.contains(sensor)) {
            handler.post {
                try {
                    val views = valueViews[sensor]
                    // A missing or differently sized view list means the row's structure is stale,
                    // so rebinding rebuilds it from sensorValues. Otherwise each reading is
                    // written into its cached TextView by index, and readings with no matching
                    // view are skipped.
                    if (views == null || views.size != values.size) {
                        // 如果视图不存在或数量不匹配，刷新特定项目
                        val position = sensors.indexOf(sensor)
                        if (position != -1) {
                            notifyItemChanged(position)
                            return@post
                        }
                    }
                    
                    // 更新已有视图中的数值
                    values.forEachIndexed { i, value ->
                        views?.getOrNull(i)?.text = String.format("%.3f", value)
                    }
                } catch (e: Exception) {
                    e.printStackTrace()
                }
            }
        }
    }

    override fun onViewRecycled(holder: SensorViewHolder) {
        super.onViewRecycled(holder)
        // 清理资源
        val sensor = holder.headerLayout.tag as? Sensor
        sensor?.let {
            // Stops updateSensorValues from writing into a holder that may be rebound to another
            // sensor; the next reading then triggers a rebind.
            valueViews.remove(it)
        }
    }

    /**
     * One spinner entry; delay is either a SensorManager constant or -1 for the custom entry.
     */
    data class SamplingRate(
        val name: String,
        val delay: Int
    ) {
        /**
         * SensorManager constants map to nominal rates, and any other delay is treated as a
         * microsecond period; for example 20000 gives 50 Hz. SENSOR_DELAY_FASTEST is 0, so it maps
         * to 0 rather than dividing.
         */
        val frequencyHz: Float get() = when (delay) {
            SensorManager.SENSOR_DELAY_FASTEST -> 0f
            SensorManager.SENSOR_DELAY_GAME -> 50f
            SensorManager.SENSOR_DELAY_UI -> 16.67f
            SensorManager.SENSOR_DELAY_NORMAL, SENSOR_DELAY_200MS -> 5f
            else -> 1_000_000f / delay
        }
    }
}
