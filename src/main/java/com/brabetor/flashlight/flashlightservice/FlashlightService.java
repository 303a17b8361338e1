/*
 * Drives the camera flash as a torch from start intents: onStartCommand reads the lightIsOn,
 * sos_state and isNotifi extras, opens the camera, switches the light on or off and then applies a
 * blink mode. Above API level M the torch goes through CameraManager and the first camera id;
 * otherwise it goes through the legacy Camera with torch flash mode. The static fields hold
 * whichever handles are open, so the static setTorch can use them. Blinking is a self-reposting
 * Runnable on a Handler that toggles the torch on each tick. setTorch silently does nothing until
 * openCamera has produced a camera handle.
 */
package com.brabetor.flashlight.flashlightservice;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Camera;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;
import android.widget.Toast;

import com.brabetor.flashlight.event.LightStateEvent;

import org.greenrobot.eventbus.EventBus;

public class FlashlightService extends Service {

    private int lightRequest; //用来接收请求启动闪光灯的值    0:关灯   1:开灯
    /**
     * Delays in milliseconds between torch toggles, indexed by the blink tick; the three fixed
     * modes cycle through four equal entries.
     */
    private int[] slowIntervals, mediumIntervals, fastIntervals, sosPattern;
    private int sosState; //声明sos模式的变量  不是sos模式-1
    /**
     * Blink mode taken from sos_state. Modes 0, 1 and 2 repost with slow, medium and fast delays,
     * and 5 steps through sosPattern. Mode 6 is never posted, and any other value toggles once and
     * stops.
     */
    private int mode;
    /**
     * Never reset, so a new blink chain continues the on/off phase left by the previous one.
     */
    private int tick;
    private Handler handler ;
    public static boolean lightOn = false; //手电是否打开,返回两个状态，true or false
    private SharedPreferences preferences;
    private SharedPreferences sosPreferences;
    private boolean fromNotification = false; // 是否Notification启动的服务
    private String timeSetting; //设置的timer秒数
    public boolean notificationOpen; // 存储顶部通知栏是否已经打开

    /**
     * Only mCameraManager and mCameraId are set above API level M, and only camera and
     * cameraParameters at or below it.
     */
    public static CameraManager mCameraManager;
    public static String mCameraId;
    public static Camera camera;
    public static Camera.Parameters cameraParameters;

    /**
     * 闪光灯闪烁指示器
     */
    private Runnable flashRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                // Odd ticks turn the torch off and even ticks turn it on; the first run after a
                // fresh start moves tick from 0 to 1 and switches it off.
                tick++;
                if (tick % 2 == 0) {
                    setTorch(true);
                } else {
                    setTorch(false);
                }
                // If setTorch throws, this repost is skipped and the chain ends silently. In mode
                // 5 tick % 18 walks the whole pattern, e.g. tick 17 waits the 2100 ms entry before
                // wrapping to index 0.
                if (mode == 0)
                    handler.postDelayed(this, slowIntervals[tick % 4]);
                else if (mode == 1)
                    handler.postDelayed(this, mediumIntervals[tick % 4]);
                else if (mode == 5)
                    handler.postDelayed(this, sosPattern[tick % 18]);
                else if (mode == 2)
                    handler.postDelayed(this, fastIntervals[tick % 4]);
            }catch (Exception ignored){

            }
        }
    };

    private int shortTimerSeconds = 0;
    private Runnable shortTimerRunnable = new Runnable() {
        @Override
        public void run() {
            shortTimerSeconds++;
            handler.postDelayed(this, 1000);
            if (shortTimerSeconds > 1) {
                handler.removeCallbacks(flashRunnable); //停止闪烁
                setTorch(false); //关灯
                shortTimerSeconds = 0; //置为初始值
                handler.removeCallbacks(this); //移除计时任务
            }

        }
    };

    private int timerSeconds = 0;
    private Runnable countdownRunnable = new Runnable() {
        @Override
        public void run() {
            timerSeconds++;
            handler.postDelayed(this, 1000);
            int timerLimit = Integer.parseInt(timeSetting);

            Log.d("hhm", "=========" + timerSeconds);
            if (timerSeconds > timerLimit) {   //大于设定的秒数
                handler.removeCallbacks(flashRunnable);
                setTorch(false);
                timerSeconds = 0;
                handler.removeCallbacks(this);
            }

        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        // -1 means no on/off request; onStartCommand only acts on 0 or 1.
        lightRequest = -1;
        slowIntervals = new int[]{1000, 1000, 1000, 1000};
        mediumIntervals = new int[]{600, 600, 600, 600};
        fastIntervals = new int[]{300, 300, 300, 300};
        sosPattern = new int[]{300, 300, 300, 300, 300, 900, 900, 300, 900, 300, 900, 900, 300, 300, 300, 300, 300, 2100};
        sosState = -1;
        fromNotification = false;

        // Created on the thread running onCreate, so all runnables run on that thread's looper.
        handler = new Handler();

        sosPreferences = getSharedPreferences("call_sos_setting", Context.MODE_PRIVATE);

        notificationOpen = sosPreferences.getBoolean("isNotifiOpen", true);


    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A sticky restart can deliver a null intent, in which case the values from the previous
        // command are kept.
        if (intent != null) {
            lightRequest = intent.getIntExtra("lightIsOn", -1);
            sosState = intent.getIntExtra("sos_state", -1);
            fromNotification = intent.getBooleanExtra("isNotifi", false);  //默认false
        }

        preferences = getSharedPreferences("call_sos_setting", Context.MODE_PRIVATE);
        // Overwrites the static lightOn on every command and reads as true when the key was never
        // stored.
        lightOn = preferences.getBoolean("lightIsOn", true);
        timeSetting = sosPreferences.getString("time", "0");

        Log.e("hhm", "灯光的...isOn = " + lightRequest);
        Log.e("hhm", "=====time = " + timeSetting);

        if (handler == null)
            handler = new Handler();

        //获取相机
        if (lightRequest != -1) {
            openCamera();
        }

        if (fromNotification) {
            // A notification start inverts the current state: with lightOn true the request
            // becomes 0 (off), and with it false the request becomes 1 (on).
            if (lightOn) {
                lightRequest = 0;
            } else {
                lightRequest = 1;
            }
            //发送EventBus事件
            EventBus.getDefault().post(new LightStateEvent(lightRequest));
        }
        Log.e("hhm", "isON333 = " + lightRequest);
        if (lightRequest == 1) {
            setTorch(true);
            lightOn = true;
        } else if (lightRequest == 0) {
            // The off path also stops blinking; releaseCamera only affects the legacy Camera,
            // since the CameraManager path never sets camera.
            setTorch(false);
            handler.removeCallbacks(flashRunnable); //移除任务
            lightOn = false;
            releaseCamera();
        }
        // Runs after the on/off step, so applyMode sees the lightOn value that step just set.
        if (sosState != -1) {
            mode = sosState; //进入sos模式
            applyMode();
        }

        return START_STICKY_COMPATIBILITY;

    }

    /**
     * Release Camera
     */
    public void releaseCamera() {
        // Nulling the field makes later setTorch calls return early instead of touching a released
        // camera.
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    /**
     * Open Camera
     */
    public void openCamera() {
        // On newer versions only the id of the first listed camera is stored; no device is opened.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            mCameraManager = (CameraManager) getSystemService(Context.CAMERA_SERVICE);
            try {
                mCameraId = mCameraManager.getCameraIdList()[0];
            } catch (CameraAccessException e) {
                Toast.makeText(this, "The flashlight is occupied", Toast.LENGTH_SHORT).show();
            }
        } else {
            try {
                // Any failure here shows the toast and leaves the static handles as they were.
                camera = Camera.open();
                cameraParameters = camera.getParameters();
            } catch (Exception e) {
                Toast.makeText(this, "The flashlight is occupied", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Toggle Torch
     */
    public static void setTorch(boolean torchStatus) {
        //根据版本判断使用CameraManager还是Camera
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Returning here is what makes setTorch a no-op before openCamera succeeds.
            if (mCameraId == null)
                return;
        } else {
            if (camera == null)
                return;
            else if (cameraParameters == null)
                cameraParameters = camera.getParameters();
        }
        if (torchStatus) {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                try {
                    mCameraManager.setTorchMode(mCameraId, true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                Log.e("hhm", "打开了...");
                camera.startPreview();
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                camera.setParameters(cameraParameters);
            }
            // lightOn records the request even when setTorchMode threw and the exception was
            // caught.
            lightOn = true;
        } else {
            if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
                try {
                    mCameraManager.setTorchMode(mCameraId, false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                cameraParameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                camera.setParameters(cameraParameters);
            }
            lightOn = false;
        }
    }

    private void applyMode() {
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.M) {
            // Removing first keeps a single blink chain; posting twice would interleave two
            // chains. Mode 6 stops blinking and keeps the steady state set below.
            handler.removeCallbacks(flashRunnable);
            if (mode != 6)
                handler.post(flashRunnable);

            // handler.post only queues the runnable, so this steady on/off setting is applied
            // first and the first blink tick follows after the method returns.
            Log.e("hhm", "Build.VERSION_CODES.M.....lightIsOn = " + lightOn);
            if (lightOn) {
                setTorch(true);
            } else {
                setTorch(false);
            }
        }

        Log.e("hhm", "mCameraDevices = " + camera);
        // Taken only with a legacy Camera open; it repeats the same remove, post and steady-state
        // steps.
        if (camera != null) {
            handler.removeCallbacks(flashRunnable);
            if (mode != 6)
                handler.post(flashRunnable);
            if (lightOn) {
                setTorch(true);
            } else {
                setTorch(false);
            }
        }

    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        Log.d("FlashlightService", "服务关闭了...");
        // Stops the blink chain before releasing the legacy camera, so no queued tick runs against
        // it.
        handler.removeCallbacks(flashRunnable);
        if (camera != null) {
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Start-only service; binding is not offered.
        return null;
    }


}
