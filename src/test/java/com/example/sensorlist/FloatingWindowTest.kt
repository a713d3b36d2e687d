package com.example.sensorlist

import android.provider.Settings
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowSettings
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class FloatingWindowTest {
    private val app = SensorApp()

    private fun overlays(): List<View> =
        (shadowOf(app.activity.windowManager) as ShadowWindowManagerImpl).views.filter {
            (it.layoutParams as WindowManager.LayoutParams).type ==
                WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY
        }

    @Test
    fun windowShowsTheDisplayedSensor() {
        ShadowSettings.setCanDrawOverlays(true)
        app.tap(app.light)
        app.tap(app.accelerometer)
        assertSame(app.accelerometer, app.activity.displayedSensor)

        app.send(app.accelerometer, 1f, 2f, 3f)
        val window = overlays().single() as TextView
        assertEquals("Accelerometer\n1.000\n2.000\n3.000", window.text.toString())
        val flags = (window.layoutParams as WindowManager.LayoutParams).flags
        assertTrue(flags and WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE != 0)

        app.send(app.light, 50f)
        assertEquals("Accelerometer\n1.000\n2.000\n3.000", window.text.toString())

        app.tap(app.accelerometer)
        assertNull(app.activity.displayedSensor)
        assertEquals(emptyList<View>(), overlays())
    }

    @Test
    fun withoutPermissionOpeningAsksForItAndShowsNoWindow() {
        app.tap(app.light)
        val request = shadowOf(app.activity).nextStartedActivityForResult
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, request.intent.action)
        assertEquals("package:com.example.sensorlist", request.intent.dataString)
        assertEquals(1002, request.requestCode and 0xffff)

        app.send(app.light, 50f)
        assertEquals(emptyList<View>(), overlays())
    }
}
