/*
 * Base screen for the app's activities. It registers each instance with EventBus for its lifetime
 * and forwards lifecycle calls to AdSdk. It also makes the status bar translucent, hides the
 * navigation bar, and sizes a title bar placeholder to the status bar height whenever a layout is
 * set.
 */
package com.brabetor.flashlight;

import android.app.Activity;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.LayoutRes;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;

import com.android.client.AdSdk;
import com.mr.general.flashlight.R;
import com.brabetor.flashlight.event.LightStateEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class MrGeneralBaseActivity extends FragmentActivity {

    /**
     * Placeholder view whose height is set to the status bar height, so content starts below the
     * translucent bar.
     */
    View titleBar;

    private void setTranslucentStatus(boolean on) {
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        // Sets or clears only the translucent-status bit and leaves the other window flags as they
        // were.
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Registration here is paired with unregister in onDestroy; EventBus needs the @Subscribe
        // method below to accept it.
        EventBus.getDefault().register(this);
        AdSdk.onCreate(this);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }else{
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
        applyImmersiveFlags(getWindow());
    }

    @Override
    protected void onResume() {
        super.onResume();
        AdSdk.onResume(this);
    }

    @Override
    protected void onPause() {
        super.onPause();
        AdSdk.onPause();
    }

    @Override
    protected void onStart() {
        super.onStart();
        AdSdk.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
        AdSdk.onStop();
    }

    @Override
    public void setContentView(@LayoutRes int layoutResID) {
        super.setContentView(layoutResID);
        // Every layout passed here must contain view_title_bar, or getLayoutParams is called on
        // null.
        titleBar = findViewById(R.id.view_title_bar);
        ViewGroup.LayoutParams lp = titleBar.getLayoutParams();
        lp.height = getStatusBarHeight(this);
        titleBar.setLayoutParams(lp);

    }

    public int getStatusBarHeight(Activity activity) {
        int result = 0;
        // Looks up the system dimension by name; if it is missing, the id is 0 and the height
        // stays 0.
        int resourceId = getResources().getIdentifier("status_bar_height", "dimen",
                "android");
        if (resourceId > 0) {
            result = getResources().getDimensionPixelSize(resourceId);
        }
        return result;
    }

    public void applyImmersiveFlags(Window window) {
        // Hides the navigation bar and lays content out behind the bars; KitKat and later add
        // sticky immersive mode, while older versions only dim the bars.
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        window.getDecorView().setSystemUiVisibility(flags);
    }

    @Override
    public void onDestroy() {

        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Empty default handler, delivered on the main thread; subclasses override it, and its
     * presence lets register succeed for any subclass.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(LightStateEvent event){

    }
}
