package com.example.sensorlist

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.hardware.Sensor
import android.hardware.SensorManager
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.SensorBuilder
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import java.io.File

/**
 * The start: Robolectric is the app's host. This adds a few sensors to its device (its
 * ShadowSensorManager stands in for the phone's sensors), starts MainActivity as the launcher
 * would, prints the rows the list shows and saves a picture of the screen to
 * target/sensorlist.png. It asserts nothing; run it with `mvn test -Dtest=SensorListStart`.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SensorListStart {
    companion object {
        /** Adds an accelerometer, a light sensor and a pressure sensor to the host's device. */
        fun addSensors(): List<Sensor> = listOf(
            addSensor(Sensor.TYPE_ACCELEROMETER, "Accelerometer", Sensor.STRING_TYPE_ACCELEROMETER),
            addSensor(Sensor.TYPE_LIGHT, "Light Sensor", Sensor.STRING_TYPE_LIGHT),
            addSensor(Sensor.TYPE_PRESSURE, "Pressure Sensor", Sensor.STRING_TYPE_PRESSURE)
        )

        fun addSensor(type: Int, name: String, stringType: String?): Sensor {
            val context = RuntimeEnvironment.getApplication()
            val sensorManager = context.getSystemService(Context.SENSOR_SERVICE) as SensorManager
            // SensorBuilder leaves stringType null; a phone reports it.
            return SensorBuilder.newBuilder().setType(type).setName(name).build().also {
                ReflectionHelpers.setField(it, "mStringType", stringType)
                shadowOf(sensorManager).addSensor(it)
            }
        }
    }

    @Test
    fun start() {
        addSensors()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val list = activity.findViewById<RecyclerView>(R.id.recyclerView)
        for (i in 0 until list.childCount) {
            val row = list.getChildAt(i)
            println(
                row.findViewById<TextView>(R.id.sensorName).text.toString() + "  " +
                    row.findViewById<TextView>(R.id.sensorType).text
            )
        }
        val screen = activity.window.decorView
        val bitmap = Bitmap.createBitmap(screen.width, screen.height, Bitmap.Config.ARGB_8888)
        screen.draw(Canvas(bitmap))
        File("target/sensorlist.png").outputStream().use {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, it)
        }
        println("picture: target/sensorlist.png")
    }
}
