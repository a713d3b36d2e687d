package com.example.sensorlist

import android.hardware.Sensor
import android.hardware.SensorEventListener
import android.hardware.SensorManager

/**
 * Registers [listener] for [sensor] at [rate]: either a SensorManager.SENSOR_DELAY_* code or a
 * sampling period in microseconds, both of which SensorManager.registerListener takes.
 */
fun registerListenerWithRate(
    sensorManager: SensorManager,
    listener: SensorEventListener,
    sensor: Sensor,
    rate: Int
): Boolean = sensorManager.registerListener(listener, sensor, rate)
