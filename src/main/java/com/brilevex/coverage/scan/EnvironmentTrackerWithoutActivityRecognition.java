/*
 * Samples the ambient temperature, temperature, pressure and humidity sensors on a background
 * HandlerThread, and copies recent readings into intents. start and stop keep a count under a
 * lock. The first start creates the thread, and the stop that brings the count back to zero
 * unregisters the sensors and quits the thread. On the thread, message 1 registers every available
 * sensor and schedules message 2 after 2 s. When every registered sensor has reported, or message
 * 2 arrives while still active, the listeners are removed and message 1 is scheduled 60 s later,
 * which repeats the cycle.
 */
package com.brilevex.coverage.scan;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;
import android.os.SystemClock;

import proguard.annotation.Keep;
import proguard.annotation.KeepName;
import telsavan.log.AppLogger;

@Keep
@KeepName
public class EnvironmentTrackerWithoutActivityRecognition implements IEnvironmentTracker{

	/**
	 * Protected so the activity-recognition subclass can register receivers and query services
	 * with it.
	 */
	protected Application application;
	
	private SensorManager sensorManager;

    private Sensor humiditySensor;
    
	private Sensor temperatureSensor;
    private Sensor pressureSensor;
    private Sensor ambientTempSensor;
    
	/**
	 * Each event field holds the latest reading for its sensor. Each pending flag is true from
	 * registration until that sensor first reports in the cycle.
	 */
	private SensorEvent ambientTempEvent;
	private boolean ambientTempPending;
    
    private SensorEvent temperatureEvent;
    private boolean temperaturePending;
    
	private SensorEvent pressureEvent;
    private boolean pressurePending;
    
	private SensorEvent humidityEvent;
    private boolean humidityPending;
    
    private SensorDataThread sensorThread;
    /**
     * Counts start calls minus stop calls, guarded by lock.
     */
    private int startCount = 0;
    
    private Object lock = new Object();
    
    @Keep
    public EnvironmentTrackerWithoutActivityRecognition(Application applicationContext) {
        application = applicationContext;
    }
    
	@Override
    public void start(Object invoker) {
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", invoker.getClass().getSimpleName());
        synchronized (lock) {
            startCount++;
            // Only the change from 0 to 1 starts tracking. For example, two starts followed by one
            // stop keep tracking running.
            if (startCount == 1) {
                startTracking();
            }
        }
    }

    protected void startTracking(){
        sensorThread = new SensorDataThread();
        sensorThread.setName("EnvTracker Handler Thread " + hashCode());
        // The thread must be started first, because getLooper waits until the thread's looper is
        // ready.
        sensorThread.start();
        // The thread is the handler's callback, so messages run in its handleMessage on that
        // thread.
        sensorThread.handler = new Handler(sensorThread.getLooper(), sensorThread);
        // Message 1 begins the first register cycle.
        sensorThread.handler.sendEmptyMessage(1);

    }

    protected void stopTracking() {

        // The sensors are unregistered on the caller's thread. quit then discards any scheduled
        // message 1 or 2.
        sensorThread.unregisterSensors();
        sensorThread.quit();
    }
	
	@Override
	public void stop(Object invoker){
        AppLogger.getInstance().writeAppLog("APP_LOG_DISABLED", invoker.getClass().getSimpleName());
        synchronized (lock) {
            startCount--;
            // Only the change from 1 to 0 stops tracking.
            if (startCount == 0) {
                stopTracking();
            }
        }
	}

    @Override
    public Long getLastActivityTS() {
        return null;
    }

    @Override
    public boolean providesActivityRecognition() {
        return false;
    }

    @Keep
    @KeepName
    public class SensorDataThread extends HandlerThread implements SensorEventListener, Handler.Callback{
		
		private Handler handler;
		/**
		 * True from registration until unregistration. If every sensor reports within 2 s,
		 * onSensorChanged clears it, so the later message 2 does nothing and no second message 1
		 * is scheduled.
		 */
		private boolean active;

        private SensorDataThread() {
            super("SensorDataThread", Process.THREAD_PRIORITY_BACKGROUND);
        }

        private void registerSensors() {
            sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
			if(sensorManager!=null){
                ambientTempSensor = sensorManager.getDefaultSensor(Sensor.TYPE_AMBIENT_TEMPERATURE);
                if(ambientTempSensor != null) {
                    ambientTempPending = true;
	                // Passing handler delivers the callbacks on this thread.
	                sensorManager.registerListener(this, ambientTempSensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
                }
				temperatureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_TEMPERATURE);
                if(temperatureSensor != null) {
                    temperaturePending = true;
	                sensorManager.registerListener(this, temperatureSensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
                }
				humiditySensor = sensorManager.getDefaultSensor(Sensor.TYPE_RELATIVE_HUMIDITY);
				if(humiditySensor!=null){
					humidityPending = true;
	                sensorManager.registerListener(this, humiditySensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
				}
                pressureSensor = sensorManager.getDefaultSensor(Sensor.TYPE_PRESSURE);
				if(pressureSensor!=null){
					pressurePending = true;
	                sensorManager.registerListener(this, pressureSensor, SensorManager.SENSOR_DELAY_NORMAL, handler);
				}
			}
            else {
                // Without a sensor manager nothing is pending. Absent sensors never set their
                // flag, so they cannot hold up the all-reported check.
                ambientTempPending = temperaturePending = pressurePending = humidityPending = false;
            }
			// Set even when no sensor was registered, so message 2 still reschedules the cycle.
			active = true;
		}
		
		public void unregisterSensors() {
            active = false;
			sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
			if(sensorManager!=null){
				// Removes this listener from all of its sensors at once.
				sensorManager.unregisterListener(SensorDataThread.this);
			}
		}

        @KeepName
        @Override
        public boolean handleMessage(Message msg) {
        	switch(msg.what){
        	case 1:
        		registerSensors();
        		// Gives the sensors 2 s to report before message 2 ends the cycle.
        		handler.sendEmptyMessageDelayed(2, 2000);
        		break;
        	case 2:
        		if(active){
        			unregisterSensors();
            		// Waits 60 s before registering again.
            		handler.sendEmptyMessageDelayed(1, 60 * 1000);
        		}
        		break;
            }
            return true;        	
        }

        @KeepName
        @Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}

        @KeepName
        @Override
		public void onSensorChanged(SensorEvent event) {
			if(event == null){ return; }
			switch(event.sensor.getType()){
				case Sensor.TYPE_AMBIENT_TEMPERATURE:
                    ambientTempEvent = event;
                    ambientTempPending = false;
                    break;
                case Sensor.TYPE_TEMPERATURE:
					temperatureEvent = event;
                    temperaturePending = false;
                    break;
				case Sensor.TYPE_PRESSURE:
					pressureEvent = event;
                    pressurePending = false;
                    break;
				case Sensor.TYPE_RELATIVE_HUMIDITY:
                    humidityPending = false;
					humidityEvent = event;
                    break;
			}
            // Ends the cycle early once the last pending sensor reports. For example, with
            // pressure reporting at 300 ms and humidity at 500 ms, the listeners go at 500 ms and
            // the next cycle starts 60 s later.
            if (active
                    && !ambientTempPending
                    && !temperaturePending
                    && !pressurePending
                    && !humidityPending) {
                unregisterSensors();
                handler.sendEmptyMessageDelayed(1,60 * 1000);
			}
		}
		
	};

    @Override
    public String getLastActivityRecognizedString() {
        return null;
    }

    @Override
    public void addToIntent(Intent intent) {
        // Any Throwable is swallowed, and the extras added before the failure remain on the
        // intent.
        try {
            long now = SystemClock.elapsedRealtime();
            // SensorEvent.timestamp is in ns since boot. Dividing by 1,000,000 gives ms, which is
            // subtracted from the ms since boot. For example, now = 1,000,000 ms and timestamp =
            // 940,000,000,000 ns gives 940,000 ms, an age of 60,000 ms. Ambient temperature is kept
            // for 10 min, the other readings for 1 min.
            long at = (ambientTempEvent == null) ? 0 : now - (ambientTempEvent.timestamp / (1000 * 1000));
            if ((ambientTempEvent != null) && (at < 10 * 60 * 1000)) {
                intent.putExtra("Eata", at);
                intent.putExtra("Eat", ambientTempEvent.values[0]);
                intent.putExtra("EatA", ambientTempEvent.accuracy);
            }
            long tt = (temperatureEvent == null) ? 0 : now - (temperatureEvent.timestamp / (1000 * 1000));
            if ((temperatureEvent != null) && (tt < 1 * 60 * 1000)) {
                intent.putExtra("Eta", tt);
                intent.putExtra("Et", temperatureEvent.values[0]);
                intent.putExtra("EtA", temperatureEvent.accuracy);
            }
            long pa = (pressureEvent == null) ? 0 : now - (pressureEvent.timestamp / (1000 * 1000));
            if ((pressureEvent != null) && (pa < 1 * 60 * 1000)) {
                intent.putExtra("Epa", pa);
                intent.putExtra("Ep", pressureEvent.values[0]);
                intent.putExtra("EpA", pressureEvent.accuracy);
            }
            long ha = (humidityEvent == null) ? 0 : now - (humidityEvent.timestamp / (1000 * 1000));
            if ((humidityEvent != null) && (ha < 1 * 60 * 1000)) {
                intent.putExtra("Eha", ha);
                intent.putExtra("Eh", humidityEvent.values[0]);
                intent.putExtra("EhA", humidityEvent.accuracy);
            }
        } catch (Throwable t) {
        }
    }
}
