package rs.jallerex;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.Looper;
import android.view.Display;
import android.view.Surface;

import java.util.ArrayList;

/**
 * Compass heading of the device, read from the rotation vector sensor, or from the accelerometer
 * and the magnetic field sensor when there is no rotation vector. The sensors are listened to only
 * between start and stop, and the listeners are called on the main thread.
 */
public class OrientationManager {

	/**
	 * Both methods are called on the main thread with the manager that changed.
	 */
	public interface OnChangedListener {

		void onOrientationChanged(OrientationManager orientationManager);

		void onAccuracyChanged(OrientationManager orientationManager);
	}

	private SensorManager sensorManager;
	private Display display;
	// Sensor events are delivered through the main looper, so the listeners can touch views.
	private Handler handler = new Handler(Looper.getMainLooper());
	private ArrayList<OnChangedListener> listeners = new ArrayList<OnChangedListener>();
	private float[] rotationMatrix = new float[9];
	private float[] remappedMatrix = new float[9];
	private float[] orientation = new float[3];
	// Last readings of the accelerometer and the magnetic field sensor, null until each arrives.
	private float[] gravity;
	private float[] geomagnetic;
	// Degrees from 0 to 360, 0 until the first reading.
	private float heading = 0;

	private SensorEventListener sensorListener = new SensorEventListener() {

		@Override
		public void onSensorChanged(SensorEvent event) {
			switch (event.sensor.getType()) {
			case Sensor.TYPE_ROTATION_VECTOR:
				// Some devices send 5 values, which older getRotationMatrixFromVector versions
				// refuse; the first 4 are the rotation.
				float[] values = event.values;
				if (values.length > 4) {
					values = new float[4];
					System.arraycopy(event.values, 0, values, 0, 4);
				}
				SensorManager.getRotationMatrixFromVector(rotationMatrix, values);
				setHeading();
				break;
			case Sensor.TYPE_ACCELEROMETER:
				gravity = event.values.clone();
				// A heading needs both readings.
				if (geomagnetic != null && SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic))
					setHeading();
				break;
			case Sensor.TYPE_MAGNETIC_FIELD:
				geomagnetic = event.values.clone();
				if (gravity != null && SensorManager.getRotationMatrix(rotationMatrix, null, gravity, geomagnetic))
					setHeading();
				break;
			}
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
			for (int i = 0; i < listeners.size(); i++)
				listeners.get(i).onAccuracyChanged(OrientationManager.this);
		}
	};

	public OrientationManager(SensorManager sensorManager, Display display) {
		this.sensorManager = sensorManager;
		this.display = display;
	}

	public void addOnChangedListener(OnChangedListener listener) {
		listeners.add(listener);
	}

	/**
	 * True when the device has a rotation vector sensor, or both an accelerometer and a magnetic
	 * field sensor.
	 */
	public boolean hasCompassSensors() {
		return sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR) != null
				|| (sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER) != null
				&& sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD) != null);
	}

	/**
	 * Starts listening. The rotation vector is used when there is one. Without compass sensors
	 * nothing is registered and the heading stays as it is.
	 */
	public void start() {
		Sensor rotationVector = sensorManager.getDefaultSensor(Sensor.TYPE_ROTATION_VECTOR);
		if (rotationVector != null) {
			sensorManager.registerListener(sensorListener, rotationVector, SensorManager.SENSOR_DELAY_UI, handler);
		} else {
			Sensor accelerometer = sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
			Sensor magneticField = sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);
			if (accelerometer != null && magneticField != null) {
				sensorManager.registerListener(sensorListener, accelerometer, SensorManager.SENSOR_DELAY_UI, handler);
				sensorManager.registerListener(sensorListener, magneticField, SensorManager.SENSOR_DELAY_UI, handler);
			}
		}
	}

	/**
	 * Stops listening to every sensor. Old readings are dropped, so after the next start a heading
	 * comes only from new ones.
	 */
	public void stop() {
		sensorManager.unregisterListener(sensorListener);
		gravity = null;
		geomagnetic = null;
	}

	/**
	 * Heading of the top of the screen in degrees, clockwise from magnetic north: 0 north, 90
	 * east, 180 south, 270 west.
	 */
	public float getHeading() {
		return heading;
	}

	// Turns rotationMatrix into the heading and tells the listeners. The device axes are first
	// remapped to the screen, so in landscape the heading is still the one of the screen's top.
	private void setHeading() {
		switch (display.getRotation()) {
		case Surface.ROTATION_90:
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_Y, SensorManager.AXIS_MINUS_X, remappedMatrix);
			break;
		case Surface.ROTATION_180:
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_X, SensorManager.AXIS_MINUS_Y, remappedMatrix);
			break;
		case Surface.ROTATION_270:
			SensorManager.remapCoordinateSystem(rotationMatrix, SensorManager.AXIS_MINUS_Y, SensorManager.AXIS_X, remappedMatrix);
			break;
		default:
			System.arraycopy(rotationMatrix, 0, remappedMatrix, 0, 9);
			break;
		}
		SensorManager.getOrientation(remappedMatrix, orientation);
		// The azimuth runs from -180 to 180 degrees; -90 (west) becomes 270.
		heading = (float) Math.toDegrees(orientation[0]);
		if (heading < 0)
			heading += 360;
		if (heading >= 360)
			heading -= 360;

		for (int i = 0; i < listeners.size(); i++)
			listeners.get(i).onOrientationChanged(this);
	}
}
