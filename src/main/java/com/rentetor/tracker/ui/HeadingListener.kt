/*
 * Turns rotation-vector readings into a smoothed compass heading in degrees, kept in shared
 * Compose state.
 */
package com.rentetor.tracker.ui

import android.hardware.Sensor
import android.hardware.SensorEvent
import android.hardware.SensorEventListener
import android.hardware.SensorManager
import androidx.compose.runtime.MutableState

internal class HeadingListener(
    private val rot: FloatArray,
    private val ori: FloatArray,
    private val headingState: MutableState<Float?>,
) : SensorEventListener {
    override fun onSensorChanged(e: SensorEvent) {
        SensorManager.getRotationMatrixFromVector(rot, e.values)
        SensorManager.getOrientation(rot, ori)        // ori[0] = yaw, radians
        // Maps yaw from -180..180 to 0..360, so -90° becomes 270.
        val az = ((Math.toDegrees(ori[0].toDouble()) + 360) % 360).toFloat()
        // The first reading is taken as is; later ones move a quarter of the way along the
        // shortest arc, e.g. prev 350 and az 10 give diff 20 and a result of 355.
        headingState.value = headingState.value?.let { prev ->
            var diff = az - prev
            if (diff > 180f) diff -= 360f
            if (diff < -180f) diff += 360f
            ((prev + diff * 0.25f) + 360) % 360
        } ?: az
    }

    override fun onAccuracyChanged(sensor: Sensor?, accuracy: Int) {}
}
