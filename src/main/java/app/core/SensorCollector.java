/*
 * Listener that appends each sensor event's acceleration magnitude, as a Double, to a list shared
 * with its creator. Adds run under the list's own monitor, so readers must lock it too; events
 * with no magnitude and any throwable are dropped silently, and accuracy changes are ignored.
 */
package app.core;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;

import java.util.ArrayList;

public final class SensorCollector implements SensorEventListener {

    public final ArrayList values;

    public SensorCollector(ArrayList values) {
        this.values = values;
    }

    @Override
    public final void onAccuracyChanged(Sensor sensor, int i) {
    }

    @Override
    public final void onSensorChanged(SensorEvent event) {
        try {
            Number magnitude = DeviceEnvironmentKt.accelerationMagnitude(event.values);
            if (magnitude != null) {
                ArrayList values = this.values;
                double value = magnitude.doubleValue();
                synchronized (values) {
                    values.add(Double.valueOf(value));
                }
                return;
            }
        } catch (Throwable t) {
        }
    }
}
