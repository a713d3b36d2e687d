package com.example.sensorlist

import android.hardware.Sensor
import android.hardware.SensorManager
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SensorListTest {
    private val app = SensorApp(Sensor.TYPE_ROTATION_VECTOR)

    @Test
    fun listsEverySensorCollapsed() {
        assertEquals(4, app.list.adapter!!.itemCount)
        val row = app.row(app.pressure)
        assertEquals("Pressure Sensor", row.findViewById<TextView>(R.id.sensorName)!!.text)
        assertEquals("类型: android.sensor.pressure", row.findViewById<TextView>(R.id.sensorType)!!.text)
        assertEquals(0f, row.findViewById<ImageView>(R.id.expandIcon)!!.rotation)
        assertEquals(View.GONE, row.findViewById<View>(R.id.valuesLayout)!!.visibility)
    }

    @Test
    fun tappingHeaderOpensAndClosesSensor() {
        app.tap(app.light)
        val row = app.row(app.light)
        assertEquals(180f, row.findViewById<ImageView>(R.id.expandIcon)!!.rotation)
        assertEquals(View.VISIBLE, row.findViewById<View>(R.id.valuesLayout)!!.visibility)
        assertEquals(listOf("环境光照强度 (lux): 0.000"), app.valueRows(app.light))
        assertTrue(app.isListening(app.light))
        assertEquals(200000, app.rates()[app.light])

        app.tap(app.light)
        assertEquals(0f, app.row(app.light).findViewById<ImageView>(R.id.expandIcon)!!.rotation)
        assertEquals(View.GONE, app.row(app.light).findViewById<View>(R.id.valuesLayout)!!.visibility)
        assertFalse(app.isListening(app.light))
    }

    @Test
    fun readingsShowWithLabelsAndUnits() {
        app.tap(app.pressure)
        app.send(app.pressure, 1013.25f)
        assertEquals(listOf("压力 (hPa): 1013.250"), app.valueRows(app.pressure))
    }

    @Test
    fun labelsFollowSensorTypeAndNumberOfValues() {
        app.tap(app.accelerometer)
        app.send(app.accelerometer, 1.234f, -0.5f, 9.81f)
        assertEquals(
            listOf("加速度 X轴 (m/s²): 1.234", "加速度 Y轴 (m/s²): -0.500", "加速度 Z轴 (m/s²): 9.810"),
            app.valueRows(app.accelerometer)
        )
        app.send(app.accelerometer, 1f, 2f, 3f, 0.1f, 0.2f, 0.3f)
        assertEquals("加速度 未校准 X轴 (m/s²): 1.000", app.valueRows(app.accelerometer)[0])
        assertEquals("加速度 偏差 Z轴 (m/s²): 0.300", app.valueRows(app.accelerometer)[5])
        app.tap(app.accelerometer)

        val rotation = app.sensors[3]
        app.tap(rotation)
        app.send(rotation, 0.1f, 0.2f, 0.3f, 0.9f, 0.5f)
        assertEquals(
            listOf("x*sin(θ/2): 0.100", "y*sin(θ/2): 0.200", "z*sin(θ/2): 0.300", "cos(θ/2): 0.900", "精度: 0.500"),
            app.valueRows(rotation)
        )
    }

    @Test
    fun rowsAreUpdatedInPlaceUntilTheNumberOfValuesChanges() {
        app.tap(app.accelerometer)
        app.send(app.accelerometer, 1f, 2f, 3f)
        val firstRow = app.valueRow(app.accelerometer, 0)
        app.send(app.accelerometer, 4f, 5f, 6f)
        assertSame(firstRow, app.valueRow(app.accelerometer, 0))
        assertEquals("加速度 X轴 (m/s²): 4.000", app.valueRows(app.accelerometer)[0])
    }

    @Test
    fun presetRateReRegistersAndIsKeptForNextOpening() {
        app.tap(app.accelerometer)
        val spinner = app.spinner(app.accelerometer)
        assertEquals(
            listOf("极快 (0ms) (最快速度)", "游戏 (20ms) (50.0 Hz)", "普通 (200ms) (5.0 Hz)", "界面 (60ms) (16.7 Hz)", "自定义"),
            (0 until spinner.adapter.count).map { spinner.adapter.getItem(it) }
        )
        assertEquals(2, spinner.selectedItemPosition)

        app.pickRate(app.accelerometer, 1)
        assertEquals(SensorManager.SENSOR_DELAY_GAME, app.rates()[app.accelerometer])
        assertTrue(app.isListening(app.accelerometer))

        app.tap(app.accelerometer)
        app.rates().clear()
        app.tap(app.accelerometer)
        assertEquals(SensorManager.SENSOR_DELAY_GAME, app.rates()[app.accelerometer])
    }

    @Test
    fun customRateIsAppliedInMicroseconds() {
        app.tap(app.light)
        app.pickRate(app.light, SensorAdapter.CUSTOM_RATE_POSITION)
        assertEquals(View.VISIBLE, app.row(app.light).findViewById<View>(R.id.customRateLayout)!!.visibility)
        app.applyCustomRate(app.light, "20")
        assertEquals(20000, app.rates()[app.light])
    }

    @Test
    fun emptyNonNumericZeroOrNegativeCustomRateChangesNothing() {
        app.tap(app.light)
        app.pickRate(app.light, SensorAdapter.CUSTOM_RATE_POSITION)
        app.rates().clear()
        for (entry in listOf("", "abc", "0", "-5")) {
            app.applyCustomRate(app.light, entry)
        }
        assertEquals(emptyMap<Sensor, Int>(), app.rates())
        assertTrue(app.isListening(app.light))
    }
}
