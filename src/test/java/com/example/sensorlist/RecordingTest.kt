package com.example.sensorlist

import android.hardware.Sensor
import android.os.Environment
import android.widget.Button
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.SensorBuilder
import org.robolectric.shadows.ShadowToast
import java.io.File

@RunWith(RobolectricTestRunner::class)
class RecordingTest {
    private val app = SensorApp()
    private val recordButton: Button = app.activity.findViewById(R.id.recordButton)!!
    private val directory =
        File(app.activity.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SensorData")

    @Test
    fun recordControlWritesOneCsvPerSensor() {
        app.tap(app.accelerometer)
        recordButton.performClick()
        assertEquals("停止记录", recordButton.text)
        app.send(app.accelerometer, 1f, 2f, 3f, timestamp = 111L)
        app.send(app.accelerometer, 4f, 5f, 6f, timestamp = 222L)
        recordButton.performClick()
        assertEquals("开始记录", recordButton.text)

        val files = directory.listFiles()!!
        assertEquals(1, files.size)
        val lines = files[0].readLines()
        assertEquals("时间,X轴加速度(m/s²),Y轴加速度(m/s²),Z轴加速度(m/s²),时间戳", lines[0])
        assertEquals(3, lines.size)
        assertTrue(lines[1], lines[1].endsWith(",1.0,2.0,3.0,111"))
        assertTrue(lines[2], lines[2].endsWith(",4.0,5.0,6.0,222"))
        assertEquals("已保存 1 个文件到 ${directory.absolutePath}", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun readingsOutsideARecordingWriteNothing() {
        app.tap(app.light)
        app.send(app.light, 10f)
        recordButton.performClick()
        recordButton.performClick()
        assertEquals("没有记录到数据", ShadowToast.getTextOfLatestToast())
        assertEquals(0, directory.listFiles()?.size ?: 0)
    }

    @Test
    fun eachRecordingListsOnlyItsOwnFiles() {
        val recorder = app.activity.dataRecorder
        recorder.startRecording()
        recorder.recordData(app.light, listOf(10f), 1L)
        assertEquals(1, recorder.stopRecording().size)

        recorder.startRecording()
        recorder.recordData(app.pressure, listOf(1000f), 2L)
        val files = recorder.stopRecording()
        assertEquals(1, files.size)
        assertTrue(files[0], File(files[0]).name.startsWith("Pressure_Sensor_"))
    }

    @Test
    fun headerHasAColumnForEachValue() {
        val recorder = app.activity.dataRecorder
        recorder.startRecording()
        for ((type, count) in listOf(
            Sensor.TYPE_GAME_ROTATION_VECTOR to 4,
            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR to 5,
            Sensor.TYPE_GYROSCOPE_UNCALIBRATED to 6
        )) {
            val sensor = SensorBuilder.newBuilder().setType(type).setName("Sensor $type").build()
            recorder.recordData(sensor, List(count) { it.toFloat() }, 1L)
        }
        val files = recorder.stopRecording()
        assertEquals(3, files.size)
        for (file in files) {
            val (header, row) = File(file).readLines()
            assertEquals(file, row.split(",").size, header.split(",").size)
        }
    }
}
