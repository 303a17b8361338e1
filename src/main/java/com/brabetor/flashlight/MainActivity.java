/*
 * Runs the flashlight's main screen. A switch button and a five-slot SOS slider each become
 * start-service intents to FlashlightService carrying "lightIsOn" and, for slider modes,
 * "sos_state". The button image and switchOff track what was last sent, and onResume and
 * onNewIntent resync them from FlashlightService.lightOn or an "isOpenApp" extra. A single Handler
 * drives the delayed work: the banner ad, the gift overlay followed by an interstitial, and a
 * once-a-second timer that may raise a rating prompt on early launches. The exit, update and
 * rating dialogs share one dialog field, and destroying the screen stops the handler and switches
 * the light off.
 */
package com.brabetor.flashlight;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.airbnb.lottie.LottieAnimationView;
import com.android.client.AdSdk;
import com.mr.general.flashlight.R;
import com.brabetor.flashlight.sdk.ClientBridge;
import com.brabetor.flashlight.event.LightStateEvent;
import com.brabetor.flashlight.flashlightservice.FlashlightService;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class MainActivity extends MrGeneralBaseActivity implements View.OnClickListener,View.OnTouchListener{


    /**
     * Last value read from FlashlightService.lightOn; switchOff, not this field, decides what the
     * next switch click does.
     */
    private boolean lightOn;
    private ImageView switchButton;

    /**
     * True while the screen shows the light as off, so the next switch click sends lightIsOn=1;
     * onClick, onResume and applySosMode all set it.
     */
    private boolean switchOff;

    private ImageView sosButton;
    private RelativeLayout sosLayout;

    /**
     * Created by setupSosSlider's posted runnable once the slider has a width; applySosMode(-1)
     * and onTouch move the knob through it, so they depend on that runnable having run.
     */
    private RelativeLayout.LayoutParams sosLayoutParams;

    /**
     * Last slider mode other than off, sent to the service as the "sos_state" extra.
     */
    private int sosMode;

    /**
     * One fifth of the slider width in pixels; a knob of width w is centred in slot i with
     * leftMargin i*segmentWidth + (segmentWidth - w)/2.
     */
    private float segmentWidth;

    private Handler handler = new Handler();

    /**
     * Set to 1 in onCreate when a rating prompt is due; timeoutTask clears it after its first
     * attempt.
     */
    private int commentPromptState; //1打开  0关闭

    private View sosLine0,sosLine1,sosLine2,sosLine3,sosLineSos;
    private TextView sosTv0,sosTv1,sosTv2,sosTv3,sosTvSos;
    private FrameLayout mainGiftAd;
    private LottieAnimationView mLottieMain;

    private FrameLayout mainGiftFull;
    private LottieAnimationView mLottieFull;

    @Override
    protected void onResume() {
        super.onResume();
        paused=false;
        // lightOn comes from the service's static flag, and switchOff mirrors it so that a click
        // after returning toggles from the service's state.
        lightOn = FlashlightService.lightOn;
        switchOff = !lightOn;
        // An isOpenApp extra forces the light on and shows the on image even if the service
        // reported off. It is then removed, so a later resume keeps the user's choice.
        boolean isOpenApp = getIntent().getBooleanExtra("isOpenApp", false);
        if(lightOn||isOpenApp){
            switchButton.setImageResource(R.mipmap.on);
        }else{
            switchButton.setImageResource(R.mipmap.off);
        }
        if(isOpenApp){
            switchOff = false;
            Intent intent = new Intent(this, FlashlightService.class);
            intent.putExtra("lightIsOn",1);
            startService(intent);
            EventBus.getDefault().post(new LightStateEvent(1));
            getIntent().removeExtra("isOpenApp");
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        paused=true;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // Replacing the intent lets onResume, which runs after this, read the new extras; with
        // isOpenApp set, onResume repeats the on request and then removes the extra.
        setIntent(intent);
        boolean isOpenApp = getIntent().getBooleanExtra("isOpenApp", false);
        Log.e("hhm","isOpenApp = " + isOpenApp);
        if(isOpenApp){
            Intent serviceIntent = new Intent(this, FlashlightService.class);
            serviceIntent.putExtra("lightIsOn",1);
            switchButton.setImageResource(R.mipmap.on);
            startService(serviceIntent);
            EventBus.getDefault().post(new LightStateEvent(1));
        }else{
            Intent serviceIntent = new Intent(this, FlashlightService.class);
            serviceIntent.putExtra("lightIsOn",0);
            startService(serviceIntent);
            EventBus.getDefault().post(new LightStateEvent(0));
            switchButton.setImageResource(R.mipmap.off);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main2);
        bindViews();
        setListeners();

        // The launch counter and the rating flag live in the "call_sos_setting" file, which the
        // loading screen also reads.
        prefs = getSharedPreferences("call_sos_setting", MODE_PRIVATE);
        commentCount = prefs.getInt("isComment", 0);
        hasComment = prefs.getBoolean("isHasComment",false);

        //判断评论次数 弹评论框
        if(commentCount>0&&commentCount<=3&&!hasComment){
            // The counter is read before it is incremented, so the prompt is scheduled on the 2nd,
            // 3rd and 4th launches: the first onCreate reads 0 and stores 1, the fourth reads 3
            // and stores 4, and the fifth reads 4 and schedules nothing.
            handler.postDelayed(timeoutTask, 1000);
            commentPromptState = 1;
        }
        commentCount++;
        // commit() writes synchronously, so the new count is on disk before onCreate continues.
        prefs.edit().putInt("isComment",commentCount).commit();

        //判断是否有升级提示,如果有弹出更新提示框
        updateAvailable = prefs.getBoolean("isAppUpdate", false);
        // The "isAppUpdate" flag is only read here; the update dialog appears on every onCreate
        // while the flag stays true.
        if(updateAvailable){
            showUpdateDialog();
        }

        // The banner is shown 300 ms later; if the screen is destroyed first, onDestroy's
        // removeCallbacksAndMessages drops it.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                AdSdk.showBanner("banner",4);
            }
        },300);

        // The looping animation loads data.json with its images from the assets images/ folder;
        // the same pair feeds the full-screen gift overlay.
        mLottieMain.setImageAssetsFolder("images/");
        mLottieMain.setAnimation("data.json");
        mLottieMain.loop(true);
        mLottieMain.playAnimation();

    }

    /**
     * Looks up every view the other methods use; it must run right after setContentView and before
     * setListeners, which attaches listeners to these fields.
     */
    private void bindViews(){
        lightOn = FlashlightService.lightOn;
        switchButton = findViewById(R.id.main_switch);
        sosButton = findViewById(R.id.main_sos);
        sosLayout = findViewById(R.id.main_sos_lin);
        sosLine0 = findViewById(R.id.sos_v0);
        sosLine1 = findViewById(R.id.sos_v1);
        sosLine2 = findViewById(R.id.sos_v2);
        sosLine3 = findViewById(R.id.sos_v3);
        sosLineSos = findViewById(R.id.sos_vsos);
        sosTv0 = findViewById(R.id.sos_tv0);
        sosTv1 = findViewById(R.id.sos_tv1);
        sosTv2 = findViewById(R.id.sos_tv2);
        sosTv3 = findViewById(R.id.sos_tv3);
        sosTvSos = findViewById(R.id.sos_tvsos);
        mainGiftAd = findViewById(R.id.gift_ad);
        mLottieMain = findViewById(R.id.main_lottie);
        mainGiftFull = findViewById(R.id.gift_full);
        mLottieFull = findViewById(R.id.main_lottie_full);
    }

    private void setListeners(){
        switchButton.setOnClickListener(this);
        mainGiftAd.setOnClickListener(this);
        setupSosSlider();
    }

    /**
     * 设置灯的开关状态
     */
    public void setLightState(final int state){

        // Turning off also parks the slider knob in the off slot and resets its highlight, and
        // applySosMode(-1) itself sends lightIsOn=0, so the service gets two off requests. Turning
        // on sends no sos_state extra.
        if(state == 0){
            applySosMode(-1);
        }
        Intent intent = new Intent(this, FlashlightService.class);
        intent.putExtra("lightIsOn",state);
        startService(intent);
    }

    /**
     * 设置SOS模式
     */
    @SuppressLint("NewApi")
    private void applySosMode(int SOSMode) {
        // The highlight follows the requested mode before the service is told; for -1 this is the
        // first label and line.
        updateSosColors(SOSMode);
        if(SOSMode == -1){

            Intent intent = new Intent(this, FlashlightService.class);
            intent.putExtra("lightIsOn", 0);
            startService(intent);

            switchButton.setImageResource(R.mipmap.off);
            // Parks the knob centred in slot 3, the off slot: with a 1000 px slider and a 100 px
            // knob, segmentWidth is 200 and leftMargin is 600 + 50 = 650.
            sosLayoutParams.leftMargin = (int)(segmentWidth * 3 + (segmentWidth - sosButton.getWidth()) / 2);
            sosButton.setLayoutParams(sosLayoutParams);

            switchOff = true;
        }else {
            // Every mode other than -1 counts as light on and is passed to the service as
            // "sos_state".
            sosMode = SOSMode;
            switchOff = false;

            switchButton.setImageResource(R.mipmap.on);

            Intent intent = new Intent(this, FlashlightService.class);
            intent.putExtra("lightIsOn",1);
            intent.putExtra("sos_state", sosMode);
            startService(intent);
        }
    }

    @SuppressLint("NewApi")
    private void updateSosColors(int state) {
        // All five labels and lines are first reset to the normal colour and drawable, so at most
        // one stays highlighted; a state with no case, such as 3, leaves all of them reset.
        sosTv0.setTextColor(ContextCompat.getColor(this,R.color.d2));
        sosLine0.setBackground(getResources().getDrawable(R.drawable.sos_line));
        sosTv1.setTextColor(ContextCompat.getColor(this, R.color.d2));
        sosLine1.setBackground(getResources().getDrawable(R.drawable.sos_line));
        sosTv2.setTextColor(ContextCompat.getColor(this,R.color.d2));
        sosLine2.setBackground(getResources().getDrawable(R.drawable.sos_line));
        sosTv3.setTextColor(ContextCompat.getColor(this, R.color.d2));
        sosLine3.setBackground(getResources().getDrawable(R.drawable.sos_line));
        sosTvSos.setTextColor(ContextCompat.getColor(this,R.color.d2));
        sosLineSos.setBackground(getResources().getDrawable(R.drawable.sos_line));

        // Mapping: -1 highlights item 0, 0 highlights item 1, 1 highlights item 2, 2 highlights
        // item 3, and 5 highlights the SOS item.
        switch (state) {
            case -1:
                sosTv0.setTextColor(ContextCompat.getColor(this,R.color.A1));
                sosLine0.setBackground(getResources().getDrawable(R.drawable.sos_line2));
                break;
            case 0:
                sosTv1.setTextColor(ContextCompat.getColor(this,R.color.A1));
                sosLine1.setBackground(getResources().getDrawable(R.drawable.sos_line2));
                break;
            case 1:
                sosTv2.setTextColor(ContextCompat.getColor(this,R.color.A1));
                sosLine2.setBackground(getResources().getDrawable(R.drawable.sos_line2));
                break;
            case 2:
                sosTv3.setTextColor(ContextCompat.getColor(this,R.color.A1));
                sosLine3.setBackground(getResources().getDrawable(R.drawable.sos_line2));
                break;
            case 5:
                sosTvSos.setTextColor(ContextCompat.getColor(this,R.color.A1));
                sosLineSos.setBackground(getResources().getDrawable(R.drawable.sos_line2));
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.main_switch:
                // switchOff picks the direction; the image changes before the service is asked,
                // and setLightState(0) also moves the slider to off.
                if(!switchOff){
                    switchButton.setImageResource(R.mipmap.off);
                    setLightState(0);
                    switchOff = true;
                }else{
                    switchButton.setImageResource(R.mipmap.on);
                    setLightState(1);
                    switchOff = false;
                }
                break;
            case R.id.gift_ad:
                // The overlay replays the main animation at half scale; 4 s later giftHideTask
                // shows the interstitial, and onBackPressed can cancel that while the overlay is
                // still up.
                if (mLottieFull != null) {
                    mainGiftFull.setVisibility(View.VISIBLE);
                    mLottieFull.setImageAssetsFolder("images/");
                    mLottieFull.setAnimation("data.json");
                    mLottieFull.loop(true);
                    mLottieFull.setScale(0.5f);
                    mLottieFull.playAnimation();
                }
                handler.postDelayed(giftHideTask, 4000);
                break;
        }
    }

    /**
     * Held in a field so that onBackPressed can remove it with removeCallbacks.
     */
    private Runnable giftHideTask = new Runnable() {
        @Override
        public void run() {
            hideGiftAd();
        }
    };

    private void hideGiftAd() {
        AdSdk.showInterstitial("gift");
        // The overlay is hidden 500 ms after the interstitial is requested, not when the
        // interstitial closes.
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (mLottieFull != null) {
                    mainGiftFull.setVisibility(View.GONE);
                    mLottieFull.cancelAnimation();
                }
            }
        }, 500);
    }

    /**
     * Touch state kept between events: touchDownX is the finger x inside the knob at ACTION_DOWN,
     * and dragLeft and dragRight are the knob edges from the latest ACTION_MOVE.
     */
    int touchDownX;
    int dragLeft;
    int dragRight;
    private void setupSosSlider() {
        // Posting waits until the knob is attached, so getWidth returns real values; the knob is
        // then placed in the off slot the same way applySosMode(-1) places it.
        sosButton.post(new Runnable() {
            @Override
            public void run() {
                sosLayoutParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
                segmentWidth = sosLayout.getWidth() / 5f;
                sosLayoutParams.leftMargin = (int)(segmentWidth * 3 + (segmentWidth - sosButton.getWidth()) / 2);
                sosButton.setLayoutParams(sosLayoutParams);
            }
        });
        // Touch handling is attached only after the first global layout, and the listener removes
        // itself so this runs once; older APIs use the older remover name.
        sosLayout.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    sosLayout.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                } else {
                    sosLayout.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                }
                sosButton.setOnTouchListener(MainActivity.this);
            }
        });
    }
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        // Stops parent views from taking the gesture, so a horizontal drag stays with the knob.
        sosButton.getParent().requestDisallowInterceptTouchEvent(true);
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                touchDownX = (int) event.getX();
                break;
            case MotionEvent.ACTION_MOVE:
                // event.getX() is relative to the knob, which moves with the finger, so the offset
                // from the down point is how far the knob must move from its current left edge.
                int moveFactor = (int) event.getX() - touchDownX;// 手指移动的偏移量
                dragLeft = v.getLeft() + moveFactor;
                dragRight = v.getRight() + moveFactor;
                // 按钮移动到起始最左侧位置后，不准再左移
                if (dragLeft < 0) {
                    dragLeft = 0;
                    dragRight = dragLeft + v.getWidth();
                }
                // Right clamp: with a 1000 px slider and a 100 px knob, dragLeft never exceeds
                // 900.
                if (dragLeft >= (sosLayout.getWidth() - v.getWidth())) {
                    dragLeft = sosLayout.getWidth() - v.getWidth();
                    dragRight = sosLayout.getWidth();
                }

                sosLayoutParams.leftMargin = dragLeft;
                sosButton.setLayoutParams(sosLayoutParams);
                break;
            case MotionEvent.ACTION_UP:
                // On release the knob snaps to the centre of the slot its left edge falls in,
                // measured from sosLayout's left, and each slot selects a mode: slot 0 mode 1,
                // slot 1 mode 2, slot 2 mode 5, slot 3 off (-1), slot 4 mode 0. Example with
                // segmentWidth 200, a 100 px knob and sosLayout left 0: dragLeft 450 lies in (400,
                // 600], so the result is mode 5 and leftMargin 450. dragLeft keeps the value from
                // the last move, so a release without a move reuses it.
                if (dragLeft - sosLayout.getLeft() <= segmentWidth ) {
                    applySosMode(1);
                    sosLayoutParams.leftMargin = (int)(segmentWidth - sosButton.getWidth())/2;
                    sosButton.setLayoutParams(sosLayoutParams);
                }else if(dragLeft - sosLayout.getLeft() > segmentWidth && dragLeft - sosLayout.getLeft() <= 2*segmentWidth){
                    applySosMode(2);
                    sosLayoutParams.leftMargin = (int)(segmentWidth + (segmentWidth - sosButton.getWidth())/2);
                    sosButton.setLayoutParams(sosLayoutParams);
                }else if(dragLeft - sosLayout.getLeft() > 2*segmentWidth && dragLeft - sosLayout.getLeft() <= 3*segmentWidth){
                    applySosMode(5);
                    sosLayoutParams.leftMargin = (int)(2*segmentWidth + (segmentWidth - sosButton.getWidth())/2);
                    sosButton.setLayoutParams(sosLayoutParams);
                }else if(dragLeft - sosLayout.getLeft() > 3*segmentWidth && dragLeft - sosLayout.getLeft() <= 4*segmentWidth){
                    applySosMode(-1);
                    sosLayoutParams.leftMargin = (int)(3*segmentWidth + (segmentWidth - sosButton.getWidth())/2);
                    sosButton.setLayoutParams(sosLayoutParams);
                }else if(dragLeft - sosLayout.getLeft() > 4*segmentWidth && dragLeft - sosLayout.getLeft() <= 5*segmentWidth){
                    applySosMode(0);
                    sosLayoutParams.leftMargin = (int)(4*segmentWidth + (segmentWidth - sosButton.getWidth())/2);
                    sosButton.setLayoutParams(sosLayoutParams);
                }
                break;
        }
        // Returning true consumes every event, which is needed to keep receiving ACTION_MOVE and
        // ACTION_UP after ACTION_DOWN.
        return true;
    }

    /**
     * One field serves the exit, update and rating dialogs; their button listeners read it when
     * clicked, so they dismiss whichever dialog it refers to at that moment.
     */
    private AlertDialog dialog;
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showExitDialog(){

        View exitView = View.inflate(this,R.layout.dialog_exit,null);
        TextView btnQuerenExit = exitView.findViewById(R.id.exit_queren);
        TextView tvQuxiaoExit = exitView.findViewById(R.id.exit_quxiao);
        btnQuerenExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Confirming closes the dialog and finishes the screen, which leads to onDestroy
                // and so switches the light off.
                dialog.dismiss();
                finish();

            }
        });

        tvQuxiaoExit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // The dialog is shown first, and only then is its window resized and given the layout, so
        // the exit view replaces the default AlertDialog content.
        dialog = new AlertDialog.Builder(this,R.style.add_dialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        // getRealMetrics includes the system bar areas, hence the API 17 target; the window spans
        // the whole physical screen under the same immersive flags as the activity.
        display.getRealMetrics(outMetrics);
        int mScreenWidth = outMetrics.widthPixels;
        int mScreenHeight = outMetrics.heightPixels;
        // 为获取屏幕宽、高

        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = mScreenWidth;    //宽度
        p.height = mScreenHeight;    //高度
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        dialog.getWindow().getDecorView().setSystemUiVisibility(flags);

        dialog.getWindow().setAttributes(p);     //设置生效
        dialog.getWindow().setContentView(exitView);//设置弹出框加载的布局
    }

    @Override
    @Subscribe
    public void onMessageEvent(LightStateEvent event){
        // Forwards to the base handler, which does nothing; because the base registers this screen
        // with EventBus, it also receives the LightStateEvent it posts itself.
        super.onMessageEvent(event);
    }

    private SharedPreferences prefs;
    /**
     * Launches counted so far, as read from "isComment" before this launch's increment.
     */
    private int commentCount;
    private boolean hasComment;
    /**
     * Set in onPause and cleared in onResume; showCommentDialog checks it.
     */
    private boolean paused;
    private boolean updateAvailable;

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showUpdateDialog(){
        View updateView = View.inflate(this,R.layout.update_remind_layout,null);
        TextView btnQueren = updateView.findViewById(R.id.btn_update_yes);
        TextView tvQuxiao = updateView.findViewById(R.id.tv_update_no);
        LinearLayout ivQuit = updateView.findViewById(R.id.iv_update_quit);
        btnQueren.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Choosing to update only records an analytics event and closes the dialog.
                ClientBridge.trackEvent("主界面", "选择更新", "",1);
                dialog.dismiss();
            }
        });

        tvQuxiao.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ivQuit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog = new AlertDialog.Builder(this,R.style.add_dialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        int mScreenWidth = outMetrics.widthPixels;
        int mScreenHeight = outMetrics.heightPixels;
        // 为获取屏幕宽、高

        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = mScreenWidth;    //宽度
        p.height = mScreenHeight;    //高度
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        dialog.getWindow().getDecorView().setSystemUiVisibility(flags);

        dialog.getWindow().setAttributes(p);     //设置生效
        dialog.getWindow().setContentView(updateView);//设置弹出框加载的布局
    }

    /**
     * Ticks since the last reset; timeoutTask sets it back to 0 after the 9th tick.
     */
    private int tickCount = 0;

    Runnable timeoutTask = new Runnable() {
        @Override
        public void run() {
            // Runs once a second. On the 9th run, about 9 s after onCreate, the prompt is shown,
            // and only once because commentPromptState is then cleared. The removeCallbacks below
            // does not end the loop, since the task is posted again right after it; the loop stops
            // only in onDestroy.
            tickCount++;
            if (tickCount > 8) {
                if (commentPromptState == 1) {
                    showCommentDialog();
                    commentPromptState = 0;
                }
                tickCount = 0;
                handler.removeCallbacks(timeoutTask);
            }
            handler.postDelayed(timeoutTask, 1000);
        }
    };

    @Override
    public void onBackPressed() {
        // Back first closes the gift overlay and cancels the pending interstitial; only when the
        // overlay is hidden does it ask to exit.
        if (mainGiftFull.getVisibility() == View.VISIBLE) {
            handler.removeCallbacks(giftHideTask);
            mainGiftFull.setVisibility(View.GONE);
            if (mLottieFull != null) {
                mLottieFull.cancelAnimation();
            }

        } else {
            showExitDialog();
        }
    }

    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    private void showCommentDialog(){
        // If the screen is paused when the timer fires, the prompt is skipped for this launch,
        // because timeoutTask has already cleared commentPromptState.
        if(paused){
            return;
        }
        View sdtView = View.inflate(this,R.layout.sdt_dialog_good,null);
        TextView goodTv = sdtView.findViewById(R.id.security_good_tit);
        TextView badTv = sdtView.findViewById(R.id.security_bad_tit);
        ImageView ivClose = sdtView.findViewById(R.id.iv_comment_quit);
        goodTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Either answer stores isHasComment, which stops prompts on later launches; the
                // close icon does not, so a later launch among the first four can prompt again.
                prefs.edit().putBoolean("isHasComment",true).commit();
                // Only the positive answer opens the rating flow through AdSdk.rate.
                AdSdk.rate();
                dialog.dismiss();
            }
        });

        badTv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                prefs.edit().putBoolean("isHasComment",true).commit();
                dialog.dismiss();
            }
        });

        ivClose.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
        dialog = new AlertDialog.Builder(this,R.style.add_dialog).create();
        dialog.setCanceledOnTouchOutside(false);
        dialog.show();

        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getRealMetrics(outMetrics);
        int mScreenWidth = outMetrics.widthPixels;
        int mScreenHeight = outMetrics.heightPixels;
        // 为获取屏幕宽、高

        WindowManager.LayoutParams p = dialog.getWindow().getAttributes();  //获取对话框当前的参数值
        p.width = mScreenWidth;    //宽度
        p.height = mScreenHeight;    //高度
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            flags |= View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        } else {
            flags |= View.SYSTEM_UI_FLAG_LOW_PROFILE;
        }
        dialog.getWindow().getDecorView().setSystemUiVisibility(flags);
        dialog.getWindow().setAttributes(p);     //设置生效
        dialog.getWindow().setContentView(sdtView);//设置弹出框加载的布局
    }

    @Override
    public void onDestroy() {
        // Animations are cancelled before super.onDestroy; the base then unregisters this screen
        // from EventBus.
        if (mLottieMain != null) {
            mLottieMain.cancelAnimation();
        }
        if (mLottieFull != null && mLottieFull.isAnimating()) {
            mLottieFull.cancelAnimation();
        }
        super.onDestroy();
        AdSdk.closeBanner("banner");
        // Stops the rating timer, which otherwise re-posts itself indefinitely, and the pending
        // gift and banner steps. The service is then told to switch the light off whenever this
        // screen is destroyed.
        handler.removeCallbacksAndMessages(null);
        Intent intent = new Intent(this, FlashlightService.class);
        intent.putExtra("lightIsOn",0);
        startService(intent);
    }
}
