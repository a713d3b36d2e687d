/*
 * Writes sensor readings to one CSV file per sensor while a recording session is on.
 * startRecording arms the recorder and empties the list of saved files; recordData opens a
 * sensor's file on its first reading, writes a header row, then appends one row per event.
 * stopRecording closes and drops every writer and returns the paths of the files opened during the
 * session. Files live in a SensorData folder under the app's external documents directory.
 */
package com.example.sensorlist

import android.content.Context
import android.hardware.Sensor
import android.os.Environment
import java.io.File
import java.io.FileWriter
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap

class SensorDataRecorder(private val context: Context) {
    private var isRecording = false
    /**
     * One open writer per sensor for the current session; a sensor's file is created once, on its
     * first recorded reading.
     */
    private val writers = ConcurrentHashMap<Sensor, FileWriter>()
    private val dateFormat = SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.getDefault())
    /**
     * Formats the wall-clock time of each row, separate from the event's own nanosecond timestamp.
     */
    private val timestampFormat = SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault())
    private val recordedFiles = mutableListOf<File>()

    fun startRecording() {
        isRecording = true
        recordedFiles.clear()
    }

    fun stopRecording(): List<String> {
        isRecording = false
        // Each writer is closed in its own try, so one failing close does not keep the rest open.
        writers.values.forEach { writer ->
            try {
                writer.close()
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Clearing the map makes the next session open fresh files instead of reusing closed
        // writers.
        writers.clear()
        return recordedFiles.map { it.absolutePath }
    }

    fun recordData(sensor: Sensor, values: List<Float>, timestamp: Long) {
        // Readings outside a session are dropped without opening any file.
        if (!isRecording) return

        try {
            // The first event's value count fixes the header, so later events with a different
            // count still write under that header.
            val writer = writers.getOrPut(sensor) { createFileWriter(sensor, values.size) }
            val currentTime = System.currentTimeMillis()
            val timeStr = timestampFormat.format(Date(currentTime))
            val valuesStr = values.joinToString(",")
            val timestampStr = timestamp.toString()

            // A three-value event [0.1, 9.8, 0.2] with timestamp 5000 becomes a row of the current
            // time, then 0.1,9.8,0.2,5000.
            val line = "$timeStr,$valuesStr,$timestampStr\n"
            writer.write(line)
            // Flushing every row keeps the data on disk even if stopRecording is never called, at
            // the cost of one write per event.
            writer.flush()
        } catch (e: Exception) {
            e.printStackTrace()
        }
    }

    private fun createFileWriter(sensor: Sensor, eventValueCount: Int): FileWriter {
        val directory = File(context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS), "SensorData")
        if (!directory.exists()) {
            directory.mkdirs()
        }

        // Spaces in the sensor name become underscores, and the name carries the second the file
        // was opened.
        val fileName = "${sensor.name.replace(" ", "_")}_${dateFormat.format(Date())}.csv"
        val file = File(directory, fileName)
        val writer = FileWriter(file)
        // The file is listed once the writer opens, so a failed open is not returned as saved.
        recordedFiles.add(file)
        // The header is written and flushed before the first data row, so every file starts with
        // its column names.
        writer.write(buildHeaders(sensor, eventValueCount))
        writer.flush()
        return writer
    }

    private fun buildHeaders(sensor: Sensor, eventValueCount: Int): String {
        // Rotation vectors add a fifth value, the heading accuracy, on newer targets.
        val accuracyHeader = if (eventValueCount > 4) ",精度" else ""
        // Known types get labelled columns; the rotation-vector types add an accuracy column only
        // when the first event carried more than four values.
        val valueHeaders = when (sensor.type) {
            Sensor.TYPE_ACCELEROMETER -> "X轴加速度(m/s²),Y轴加速度(m/s²),Z轴加速度(m/s²)"

            Sensor.TYPE_GRAVITY -> "X轴重力(m/s²),Y轴重力(m/s²),Z轴重力(m/s²)"

            Sensor.TYPE_LINEAR_ACCELERATION -> "X轴线性加速度(m/s²),Y轴线性加速度(m/s²),Z轴线性加速度(m/s²)"

            Sensor.TYPE_MAGNETIC_FIELD -> "X轴磁场(μT),Y轴磁场(μT),Z轴磁场(μT)"

            Sensor.TYPE_ORIENTATION -> "方位角,俯仰角,滚动角"

            Sensor.TYPE_GYROSCOPE -> "X轴角速度(rad/s),Y轴角速度(rad/s),Z轴角速度(rad/s)"

            Sensor.TYPE_LIGHT -> "光照强度(lux)"

            Sensor.TYPE_PRESSURE -> "压力(hPa)"

            Sensor.TYPE_PROXIMITY -> "距离(cm)"

            Sensor.TYPE_RELATIVE_HUMIDITY -> "湿度(%)"

            Sensor.TYPE_GAME_ROTATION_VECTOR -> "游戏旋转矢量X,游戏旋转矢量Y,游戏旋转矢量Z,标量分量$accuracyHeader"

            Sensor.TYPE_ROTATION_VECTOR -> "X轴旋转矢量,Y轴旋转矢量,Z轴旋转矢量,标量分量$accuracyHeader"

            Sensor.TYPE_SIGNIFICANT_MOTION -> "显著运动"

            Sensor.TYPE_STEP_DETECTOR -> "步数检测"

            Sensor.TYPE_STEP_COUNTER -> "步数"

            Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> "地磁旋转矢量X,地磁旋转矢量Y,地磁旋转矢量Z,标量分量$accuracyHeader"

            Sensor.TYPE_HEART_RATE -> "心率"

            Sensor.TYPE_AMBIENT_TEMPERATURE -> "温度(°C)"

            else -> {
                // 根据值的数量生成通用标题
                val valueCount = when (sensor.type) {
                    // Types not matched above take their column count from eventValueCount, so a
                    // six-value event gives 值1 to 值6.
                    Sensor.TYPE_LIGHT,
                    Sensor.TYPE_PRESSURE,
                    Sensor.TYPE_PROXIMITY,
                    Sensor.TYPE_RELATIVE_HUMIDITY,
                    Sensor.TYPE_STEP_COUNTER,
                    Sensor.TYPE_HEART_RATE,
                    Sensor.TYPE_AMBIENT_TEMPERATURE -> 1

                    Sensor.TYPE_ACCELEROMETER,
                    Sensor.TYPE_GYROSCOPE,
                    Sensor.TYPE_MAGNETIC_FIELD,
                    Sensor.TYPE_GRAVITY,
                    Sensor.TYPE_LINEAR_ACCELERATION -> 3

                    Sensor.TYPE_ROTATION_VECTOR,
                    Sensor.TYPE_GAME_ROTATION_VECTOR,
                    Sensor.TYPE_GEOMAGNETIC_ROTATION_VECTOR -> 4

                    else -> eventValueCount
                }
                (1..valueCount).joinToString(",") { "值$it" }
            }
        }

        // The header columns follow the row layout: wall-clock time, the values, then the event
        // timestamp.
        return "时间,$valueHeaders,时间戳\n"
    }

    fun isRecording() = isRecording

    /**
     * Builds the same path createFileWriter uses but does not create the folder.
     */
    fun getRecordingDirectory(): String {
        val directory = File(
            context.getExternalFilesDir(Environment.DIRECTORY_DOCUMENTS),
            "SensorData"
        )
        return directory.absolutePath
    }
}
