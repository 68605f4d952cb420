/*
 * Detects shakes from the accelerometer through the older SensorListener callback and reports them
 * to one OnShakeListener. The constructor calls start, which registers for readings or throws
 * UnsupportedOperationException; stop unregisters, and start may then be called again. Readings
 * spaced over 100 ms apart become a speed, and three strong ones, each within 500 ms of the last,
 * fire onShake at most once per second.
 */
package mobi.zalmerix.Romano;

import android.content.Context;
import android.hardware.SensorListener;
import android.hardware.SensorManager;

public class ShakeListener implements SensorListener
{
    private static final int FORCE_THRESHOLD = 350;
    private static final int SHAKE_TIMEOUT = 500;
    private static final int SHAKE_DURATION = 1000; // min time between 2 shakes
    private static final int SHAKE_COUNT = 3;
    private static final int TIME_THRESHOLD = 100;

    private SensorManager mSensorMgr;
    private float mLastX=-1.0f, mLastY=-1.0f, mLastZ=-1.0f;
    private long mLastTime;
    private OnShakeListener mShakeListener;
    private Context mContext;
    private int mShakeCount = 0;
    private long mLastShake;
    private long mLastForce;


    public interface OnShakeListener
    {
    	public void onShake();
    }


    public ShakeListener(Context context)
    {
    	mContext = context;
        start();
    }

    public void setOnShakeListener(OnShakeListener listener)
    {
        mShakeListener = listener;
    }

    public void start() {
    	mSensorMgr = (SensorManager) mContext.getSystemService(Context.SENSOR_SERVICE);
        if (mSensorMgr == null) 
            throw new UnsupportedOperationException("Sensors not supported");

        boolean supported = mSensorMgr.registerListener(this, SensorManager.SENSOR_ACCELEROMETER, SensorManager.SENSOR_DELAY_GAME);

        if (!supported) {
            mSensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);

            throw new UnsupportedOperationException("Accelerometer not supported");
        }
    }

    public void stop()
    {
        if (mSensorMgr != null)
        {
            mSensorMgr.unregisterListener(this, SensorManager.SENSOR_ACCELEROMETER);
            mSensorMgr = null;
        }
    }
    
    @Override
	public void onSensorChanged(int sensor, float[] values) {
    	if (sensor != SensorManager.SENSOR_ACCELEROMETER) return;
        long now = System.currentTimeMillis();
        
        // A gap of more than 500 ms since the last strong reading starts the count over.
        if ((now - mLastForce) > SHAKE_TIMEOUT) {
            mShakeCount = 0;
        }

        if ((now - mLastTime) > TIME_THRESHOLD)
        {
            long diff = now - mLastTime;
            // This is the change of the summed axes per millisecond, scaled by 10000. A sum going
            // from 3 to 12 over 120 ms gives 9/120*10000 = 750, above 350. The first call compares
            // against the initial -1 values over a gap measured from time zero, so it only seeds
            // them.
            float speed = Math.abs(values[0] + values[1] + values[2] - mLastX - mLastY - mLastZ) / diff * 10000F;
            if (speed > FORCE_THRESHOLD)
            {
            	++mShakeCount;
                // If the count reaches three within a second of the previous shake, it is kept.
                // The next strong reading after that second then fires.
                if ((mShakeCount >= SHAKE_COUNT) && (now - mLastShake > SHAKE_DURATION))
                {
                	mLastShake = now;
                	mShakeCount = 0;
                    if (mShakeListener != null) mShakeListener.onShake();
                }
                mLastForce = now;
            }
            mLastTime = now;
            mLastX = values[0];
            mLastY = values[1];
            mLastZ = values[2];
        }
	}

    @Override
	public void onAccuracyChanged(int sensor, int accuracy) {}
}
