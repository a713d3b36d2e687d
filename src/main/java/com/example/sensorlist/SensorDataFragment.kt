/*
 * Lists every sensor the device reports in a RecyclerView and streams live readings for the cards
 * the user expands. Expanding a card registers this fragment as listener at the stored or default
 * rate, adds the sensor to activeSensors and, when hosted by MainActivity, makes it the displayed
 * sensor; collapsing reverses those steps. Each event goes to the adapter, then to MainActivity's
 * recorder and overlay. Rate changes re-register only sensors that are already active, and
 * onDestroyView unregisters whatever is still active.
 */
package com.example.sensorlist

import android.content.Intent
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.net.Uri
import android.os.Bundle
import android.provider.Settings
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.SimpleItemAnimator

class SensorDataFragment : Fragment(), SensorEventListener {
    private lateinit var sensorManager: SensorManager
    private lateinit var recyclerView: RecyclerView
    private lateinit var sensorAdapter: SensorAdapter
    /**
     * Sensors currently registered with this listener; it decides whether a rate change
     * re-registers a sensor and which sensors onDestroyView unregisters.
     */
    private val activeSensors = mutableSetOf<Sensor>()
    private var currentSensorType: Int = -1
    /**
     * Last rate chosen per sensor, written only while that sensor is active, so reopening its card
     * restores that rate.
     */
    private val sensorRates = mutableMapOf<Sensor, Int>()

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.fragment_sensor_data, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        recyclerView = view.findViewById(R.id.recyclerView)
        sensorAdapter = SensorAdapter(
            onSensorClick = { sensor, expanded ->
                // 记录最近点击的传感器类型
                currentSensorType = sensor.type
                handleSensorClick(sensor, expanded)
            },
            onSamplingRateChanged = { sensor, rate ->
                handleSamplingRateChange(sensor, rate)
            }
        )

        recyclerView.layoutManager = LinearLayoutManager(requireContext())
        // A changed row is rebound in its own holder: a change animation would recycle the old
        // holder afterwards, and onViewRecycled would drop the new holder's cached value views.
        (recyclerView.itemAnimator as SimpleItemAnimator).supportsChangeAnimations = false
        recyclerView.adapter = sensorAdapter

        // The sensor list is loaded only after the adapter is attached, so the first update fills
        // an already connected RecyclerView.
        sensorManager = requireContext().getSystemService(SensorManager::class.java)
        val sensors = sensorManager.getSensorList(Sensor.TYPE_ALL)
        sensorAdapter.updateSensors(sensors)
    }

    /**
     * Applies a new rate by unregistering and re-registering, because a registration keeps the
     * rate it was made with; errors are printed and swallowed.
     */
    private fun handleSamplingRateChange(sensor: Sensor, rate: Int) {
        try {
            // A collapsed sensor is ignored, so nothing is registered or stored for it.
            if (activeSensors.contains(sensor)) {
                sensorManager.unregisterListener(this, sensor)
                registerListenerWithRate(sensorManager, this, sensor, rate)

                // 更新存储的采样率，但不重置数据和时间基准
                sensorRates[sensor] = rate
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Expanded is true when the card opens and false when it closes; any failure is printed and
     * leaves the other steps of that call undone.
     */
    private fun handleSensorClick(sensor: Sensor, isExpanded: Boolean) {
        try {
            if (isExpanded) {
                // 默认采样间隔 200000 微秒
                val rate = sensorRates[sensor] ?: SensorAdapter.SENSOR_DELAY_200MS
                registerListenerWithRate(sensorManager, this, sensor, rate)
                activeSensors.add(sensor)
                (activity as? MainActivity)?.displayedSensor = sensor
                // Without overlay permission the system settings screen for this package is opened
                // under request code 1002, after the sensor is already registered.
                if (!Settings.canDrawOverlays(activity)) {
                    val intent = Intent(
                        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
                        Uri.parse("package:${requireContext().packageName}")
                    )
                    startActivityForResult(intent, 1002)
                }
            } else {
                // 关闭卡片时停止数据采集
                sensorManager.unregisterListener(this, sensor)
                // Once removed, the sensor is skipped by rate changes and by the cleanup in
                // onDestroyView.
                activeSensors.remove(sensor)
                // 清除对该传感器的引用
                if ((activity as? MainActivity)?.displayedSensor == sensor) {
                    (activity as? MainActivity)?.displayedSensor = null
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Events for any registered sensor arrive here; the values are copied to a list once and the
     * same list feeds the card, the recorder and the overlay.
     */
    override fun onSensorChanged(event: SensorEvent) {
        try {
            val currentValues = event.values.toList()

            // 更新UI
            sensorAdapter.updateSensorValues(event.sensor, currentValues)

            // 记录数据（如果正在录制）
            (activity as? MainActivity)?.dataRecorder?.recordData(
                event.sensor,
                currentValues,
                event.timestamp
            )

            // 更新悬浮窗
            (activity as? MainActivity)?.updateOverlayData(event.sensor, currentValues)
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    /**
     * Accuracy changes are ignored, so neither the cards nor the CSV rows show them.
     */
    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}

    override fun onDestroyView() {
        super.onDestroyView()
        // Stops delivery for each active sensor so events no longer reach an adapter whose views
        // are gone.
        activeSensors.forEach { sensor ->
            sensorManager.unregisterListener(this, sensor)
        }
    }
}
