package com.example.sensorlist

import android.content.Context
import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import android.os.Looper
import android.view.View
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.Spinner
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowSensorManager
import java.time.Duration

/** Robolectric's ShadowSensorManager keeps listeners but not their rate; this one keeps the last rate per sensor. */
@Implements(SensorManager::class)
class RateRecordingSensorManager : ShadowSensorManager() {
    val rates = mutableMapOf<Sensor, Int>()

    @Implementation
    override fun registerListener(listener: SensorEventListener, sensor: Sensor, rate: Int): Boolean {
        rates[sensor] = rate
        return super.registerListener(listener, sensor, rate)
    }
}

/** MainActivity started with the start's sensors, driven as a person would. */
class SensorApp(vararg extraTypes: Int) {
    val sensors = SensorListStart.addSensors() +
        extraTypes.map { SensorListStart.addSensor(it, "Sensor $it", null) }
    val accelerometer = sensors[0]
    val light = sensors[1]
    val pressure = sensors[2]
    val activity: MainActivity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    val sensorManager = activity.getSystemService(Context.SENSOR_SERVICE) as SensorManager
    val list: RecyclerView = activity.findViewById(R.id.recyclerView)!!

    fun rates() = Shadow.extract<RateRecordingSensorManager>(sensorManager).rates

    fun isListening(sensor: Sensor) = shadowOf(sensorManager)
        .hasListener(activity.supportFragmentManager.fragments.single() as SensorEventListener, sensor)

    /** Runs what the main looper has due, with time for layout and animations. */
    fun idle() = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))

    fun row(sensor: Sensor): View =
        list.findViewHolderForAdapterPosition(sensors.indexOf(sensor))!!.itemView

    fun tap(sensor: Sensor) {
        row(sensor).findViewById<View>(R.id.headerLayout)!!.performClick()
        idle()
    }

    fun send(sensor: Sensor, vararg values: Float, timestamp: Long = 1L) {
        shadowOf(sensorManager).sendSensorEventToListeners(
            SensorEvent(sensor, SensorManager.SENSOR_STATUS_ACCURACY_HIGH, timestamp, values)
        )
        idle()
    }

    fun spinner(sensor: Sensor): Spinner = row(sensor).findViewById(R.id.samplingRateSpinner)!!

    fun pickRate(sensor: Sensor, position: Int) {
        spinner(sensor).setSelection(position)
        idle()
    }

    fun applyCustomRate(sensor: Sensor, millis: String) {
        row(sensor).findViewById<EditText>(R.id.customRateInput)!!.setText(millis)
        row(sensor).findViewById<Button>(R.id.applyCustomRate)!!.performClick()
        idle()
    }

    fun valueRow(sensor: Sensor, i: Int): View =
        row(sensor).findViewById<LinearLayout>(R.id.sensorValues)!!.getChildAt(i)

    /** The value rows of a sensor as they read: "label: value". */
    fun valueRows(sensor: Sensor): List<String> {
        val container = row(sensor).findViewById<LinearLayout>(R.id.sensorValues)!!
        return (0 until container.childCount).map { i ->
            val line = container.getChildAt(i) as LinearLayout
            (0 until line.childCount).joinToString("") { (line.getChildAt(it) as TextView).text }
        }
    }
}
