/*
 * Splash screen that needs the camera permission before the light can work. If the permission is
 * already granted, it starts FlashlightService, restores the saved light state after 800 ms and
 * opens MainActivity after 3 s. Otherwise it asks for the permission, and
 * onRequestPermissionsResult opens MainActivity after 300 ms. Skip and back both cancel every
 * pending step on the shared handler.
 */
package com.brabetor.flashlight;

import android.Manifest;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.View;

import com.mr.general.flashlight.R;
import com.brabetor.flashlight.flashlightservice.FlashlightService;

public class MrGeneralLoadingActivity extends MrGeneralBaseActivity {

    private boolean lastLightState;
    private SharedPreferences prefs;
    private Handler handler;

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_load);

        handler = new Handler();
        prefs = getSharedPreferences("call_sos_setting", MODE_PRIVATE);
        // Saved light state from "call_sos_setting"; with no stored value, the light is restored
        // as on.
        lastLightState = prefs.getBoolean("lightIsOn", true);

        if(PermissionChecker.checkSelfPermission(this, Manifest.permission.CAMERA)==PackageManager.PERMISSION_DENIED){
            // Both branches make the same request with code 1, which onRequestPermissionsResult
            // handles.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);

            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.CAMERA}, 1);
            }
        }else{

            //使service
            startService(new Intent(this, FlashlightService.class));

            // The service is started first and then, 800 ms later, sent the saved state as
            // lightIsOn 1 or 0.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(MrGeneralLoadingActivity.this, FlashlightService.class);
                    intent.putExtra("lightIsOn",lastLightState? 1:0);
                    startService(intent);
                }
            }, 800);


            //进入主界面
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    startActivity(new Intent(MrGeneralLoadingActivity.this, MainActivity.class));
                    finish();
                }
            }, 3000);

        }

        findViewById(R.id.tv_skip).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Cancels the pending restore and navigation, so MainActivity is not started a
                // second time by the 3 s step.
                handler.removeCallbacksAndMessages(null);
                startActivity(new Intent(MrGeneralLoadingActivity.this, MainActivity.class));
                finish();
            }
        });

    }

    /**
     * 点击返回键退出
     */
    @Override
    public void onBackPressed() {
        // Leaving from here cancels the pending steps and switches the light off.
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(this, FlashlightService.class);
        intent.putExtra("lightIsOn",0);
        startService(intent);
        super.onBackPressed();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        switch (requestCode) {
            case 1:
                // One iteration per requested permission, so one for the camera; if the request is
                // cancelled and the arrays are empty, nothing is posted and the screen waits for
                // skip or back. Unlike the startup path, the granted branch does not send the
                // saved light state.
                for(int i=0;i<permissions.length;i++){
                    if (grantResults[i] == PackageManager.PERMISSION_GRANTED) {//已授权
                        //使service
                        startService(new Intent(this, FlashlightService.class));
                        //进入主界面
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(MrGeneralLoadingActivity.this, MainActivity.class));
                                finish();
                            }
                        }, 300);

                    } else {
                        //进入主界面
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                startActivity(new Intent(MrGeneralLoadingActivity.this, MainActivity.class));
                                finish();
                            }
                        }, 300);
                    }
                }
                break;
        }
    }

}
