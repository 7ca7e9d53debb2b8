/*
 * Runs a timed or distance fitness test on a map. It registers this activity with ListenerManager
 * for heart-rate, connection and map callbacks, binds LepuFrontService, draws the walked track,
 * and feeds live distance, time and heart rate to the one test view that matches the mode. The
 * mode comes from the questionnaire grade, passed in or stored: "time" counts down six minutes and
 * "distance" counts time up. Three flags drive the flow: testRunning blocks a second start,
 * recording gates track drawing and the 30-second no-heart-rate check, and testCompleted freezes
 * the shown values. A finished result is saved to PrefsStore so a later launch restores it, and it
 * can then be AES-encrypted and submitted through SchemeManager, or cleared for a retest.
 */
package com.quanovo.map;

import android.Manifest.permission;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;

import com.amap.api.location.AMapLocation;
import com.amap.api.maps.AMap;
import com.amap.api.maps.CameraUpdateFactory;
import com.amap.api.maps.LocationSource;
import com.amap.api.maps.MapView;
import com.amap.api.maps.model.BitmapDescriptorFactory;
import com.amap.api.maps.model.LatLng;
import com.amap.api.maps.model.MarkerOptions;
import com.amap.api.maps.model.MyLocationStyle;
import com.amap.api.maps.model.Polyline;
import com.amap.api.maps.model.PolylineOptions;
import com.quanovo.LePuBaseActivity;
import com.quanovo.lepu.R;
import com.quanovo.map.views.BeforeTestView;
import com.quanovo.map.views.BleDialogView;
import com.quanovo.map.views.DistanceTestingView;
import com.quanovo.map.views.TimeTestingView;
import com.quanovo.service.LepuFrontService;
import com.google.gson.Gson;
import com.welsanex.lepuble.ble.obj.ConnectItem;
import com.welsanex.lepuble.ble.obj.HeartRateResult;
import com.welsanex.lepuble.ble.obj.RTHeartRateInfo;

import app.ble.device.LepuBluetoothManager;
import app.storage.PrefsStore;
import base.util.BaseUtilPlugin;
import app.callback.ConnectItemListener;
import app.callback.HeartRateDataListener;
import app.callback.LocationResultListener;
import app.callback.MessageListener;
import app.env.EnvManager;
import app.listener.ListenerManager;
import app.map.dialog.MapDialog;
import app.map.handler.SafeHandler;
import lepu.util.AppLog;
import lepu.util.TimeFormatter;
import app.scheme2.SchemeCallback;
import app.scheme2.SchemeManager;
import app.scheme2.SchemeRequest;
import app.scheme2.SchemeResponse;

import kotlin.Unit;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is at once the map's LocationSource, the location, heart-rate and connection
 * listener, and the handler callback, so every event lands on this one instance and its fields.
 */
public class MapTestActivity extends LePuBaseActivity implements LocationSource, LocationResultListener, AMap.OnMapLoadedListener, HeartRateDataListener, ConnectItemListener, SafeHandler.Callback {
    private static final String TAG = "MapTestActivity";
    //页面布局
    private BeforeTestView beforeTestView;
    private DistanceTestingView distanceTestingView;
    private TimeTestingView timeTestingView;
    private LinearLayout bottomButtons;
    private TextView leftButton, rightButton;
    private BleDialogView bleDialogView;
    private ImageView closeView;
    private LinearLayout tipLayout;
    private View hrTooHighView;
    //地图控件
    private MapView mapView;
    private AMap aMap;
    /**
     * Set by onMapLoaded; start and end markers are only added once it is true, while location
     * points still go into the polyline before that.
     */
    private boolean mapLoaded = false;
    /**
     * Given by AMap in activate and cleared in deactivate; fixes from the service are forwarded to
     * it so the map's location dot follows them.
     */
    private OnLocationChangedListener locationListener;  //定位监听
    private PolylineOptions polylineOptions; //绘制轨迹
    private Polyline polyline;
    private MyLocationStyle locationStyle;
    /**
     * firstLatLng is the track's start point and is set once; lastLatLng is the latest distinct
     * fix, kept even before recording so startTracking can use it as the start.
     */
    private LatLng firstLatLng, lastLatLng;
    //测试逻辑
    private boolean recording = false;//定位数据是否开始记录
    /**
     * testRunning makes further begin taps do nothing; testCompleted makes the notify methods drop
     * new values, so the completed views keep their final numbers.
     */
    private boolean testRunning = false, testCompleted = false;
    /**
     * Message codes: 2 is the delayed no-heart-rate check, 3 is upload success and 4 is upload
     * failure; upload callbacks post here instead of touching views themselves.
     */
    private SafeHandler handler;
    /**
     * isDistanceMode treats every value except "distance" as time mode, while the six-minute
     * countdown in onRealTimeHeartRate runs only for exactly "time".
     */
    private String measureType = "time";//指标类型
    //测试依赖类
    private LepuFrontService frontService;
    private ServiceConnection serviceConnection;
    /**
     * Holds exactly one test view, the one matching the mode, and is filled in restoreState; the
     * notify methods fan values out to it.
     */
    private List<MessageListener> dataListeners;
    //测试工具类
    private HeartRateResult result;
    //弹框类
    private MapDialog dialog;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_map_test);
        //初始化布局
        beforeTestView = findViewById(R.id.before_test_view);
        distanceTestingView = findViewById(R.id.distance_testing_view);
        hrTooHighView = findViewById(R.id.tv_hr_too_high);
        timeTestingView = findViewById(R.id.time_testing_view);
        bottomButtons = findViewById(R.id.bottom_buttons);
        leftButton = findViewById(R.id.l_btn);
        rightButton = findViewById(R.id.r_btn);
        bleDialogView = findViewById(R.id.ble_dialog);
        closeView = findViewById(R.id.close);
        tipLayout = findViewById(R.id.tip_layout);
        // The close icon shares backListener, so it goes through the same recording check as the
        // back key.
        closeView.setOnClickListener(backListener);
        //初始化地图
        mapView = findViewById(R.id.map);
        // MapView needs the activity lifecycle forwarded; this call comes before getMap, and
        // onResume, onPause and onDestroy below forward the rest.
        mapView.onCreate(savedInstanceState);
        if (aMap == null) {
            aMap = mapView.getMap();
            // Makes this activity the map's location feed, so AMap calls activate and deactivate
            // here and shows the fixes forwarded from onLocationChanged.
            aMap.setLocationSource(this);
            //显示默认的定位按钮
            aMap.getUiSettings().setMyLocationButtonEnabled(true);
            // 中心缩放按钮
            aMap.getUiSettings().setZoomControlsEnabled(false);
            //开启定位图层
            aMap.setMyLocationEnabled(true);
            aMap.moveCamera(CameraUpdateFactory.zoomTo(15));
            //初始化定位蓝点样式类
            locationStyle = new MyLocationStyle();
            locationStyle.myLocationType(1);
            locationStyle.strokeWidth(0);//设置圆形的边框粗细
            locationStyle.radiusFillColor(Color.TRANSPARENT);//设置圆形的填充颜色
            locationStyle.strokeColor(Color.WHITE);//设置圆形的边框颜色
            locationStyle.myLocationIcon(BitmapDescriptorFactory.fromResource(R.drawable.map_icon));
            //将自定义的 myLocationStyle 对象添加到地图上
            aMap.setMyLocationStyle(locationStyle);
            // Creates the shared options now, so width and color are set before any track point is
            // added.
            getPolylineOptions();//初始化绘制轨迹
        }
        aMap.setOnMapLoadedListener(this);
        handler = new SafeHandler(this);
        //数据初始化
        restoreState();
        // Runs after restoreState, which sets measureType; that value goes to the service as the
        // task_map_param_mode extra.
        bindFrontService();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        mapView.onDestroy();
        // Unregisters the callbacks and unbinds the service; errors from unbinding are caught
        // inside stopService.
        stopService();
    }

    @Override
    protected void onResume() {
        super.onResume();
        mapView.onResume();
    }

    @Override
    protected void onPause() {
        super.onPause();
        mapView.onPause();
    }

    @Override
    public void onMapLoaded() {
        mapLoaded = true;
    }

    @Override
    public void onConnectItem(ConnectItem item) {
        if (bleDialogView != null) {
            // Each connection-state change goes to the Bluetooth panel.
            bleDialogView.updateConnectState(item);
        }
    }

    @Override
    public void onRealTimeHeartRate(RTHeartRateInfo info) {
        // A rate of zero or below counts as no signal and only feeds the 30-second check in the
        // else branch.
        if (info.hr > 0) {
            //1、检测的心率值
            if (hrTooHighView != null) {
                // The warning shows only while the manager is recording, the rate is at or above
                // the threshold and the threshold is positive; for example, threshold 150 with hr
                // 160 shows it, and a threshold of 0 hides it whatever the rate.
                int threshold = LepuBluetoothManager.getInstance().getHeartRateThreshold();
                boolean show = LepuBluetoothManager.getInstance().isRecording() &&
                        info.hr >= threshold && threshold > 0;
                hrTooHighView.setVisibility(show ? View.VISIBLE : View.GONE);
            }
            // notifyHeartRate sends the rate through each listener's onError slot, the same slot
            // resetListener sets to "0" and onCompleted fills with realTimeHR.
            notifyHeartRate(String.valueOf(info.hr));
            //2、收到有效心率，取消无心率提示
            if (recording && handler.hasMessages(2)) {
                handler.removeMessages(2);
            }
            //3、时间倒计时的逻辑
            if ("time".equalsIgnoreCase(measureType)) {
                // Six minutes is 360000 ms; with info.duration 90000 the remaining 270000 ms is
                // shown, and once duration reaches 360000 with the service bound, the service is
                // told to stop the map test.
                long left = 6 * 60 * 1000 - info.duration;
                if (left <= 0 && frontService != null) {
                    frontService.stopMapTest();
                } else {
                    notifyTime(TimeFormatter.formatDurationMs(left));
                }
            } else {
                // Distance mode shows elapsed time counting up instead.
                notifyTime(TimeFormatter.formatDurationMs(info.duration));
            }
        } else {
            //心率无效，超过30秒都无心率则提示
            if (recording && !handler.hasMessages(2)) {
                // A pending check is not queued again, so the 30 seconds run from the first
                // invalid reading, and any valid reading cancels it above.
                handler.sendEmptyMessageDelayed(2, 30000);
            }
        }
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            // Recording may have ended, or another dialog may have opened, during the 30-second
            // delay, so both are checked again before the no-data dialog is shown.
            case 2:
                //无有效心率
                if (!recording || (dialog != null && dialog.isShowing())) {
                    return;
                }
                showMapDialog(4);
                break;
            case 3:
                //上传数据成功了
                Toast.makeText(this, R.string.submit_success, Toast.LENGTH_LONG).show();
                leftButton.setText(R.string.go_to_back);
                rightButton.setText(R.string.retest);
                leftButton.setOnClickListener(backListener);
                rightButton.setOnClickListener(retestListener);
                // Stored so restoreState offers back and retest, instead of retest and submit,
                // when the activity is opened again.
                PrefsStore.INSTANCE.putBoolean("map_submit_result", true, this);
                break;
            case 4:
                //提交数据失败，在下次绘制前显示对话框
                ViewTreeObserver.OnPreDrawListener preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        showMapDialog(6);
                        // The listener removes itself, so the error dialog is shown once;
                        // returning false cancels the current draw pass.
                        getWindow().getDecorView().getViewTreeObserver().removeOnPreDrawListener(this);
                        return false;
                    }
                };
                getWindow().getDecorView().getViewTreeObserver().addOnPreDrawListener(preDrawListener);
                break;
        }
    }

    //按钮功能
    private View.OnClickListener finishListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Resets the manager's result code to 0 and all three flags, dismisses any dialog,
            // then closes the activity.
            LepuBluetoothManager.getInstance().setResultCode(0);
            recording = false;
            testRunning = false;
            testCompleted = false;
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            exitActivity();
        }
    };

    /**
     * Returns the screen to its pre-test state. It cancels the pending no-heart-rate check, hides
     * the Bluetooth panel, the visible test view and the bottom buttons, resets that view's fields
     * to "0", "00:00" and "0", re-enables connecting and clears all three flags. It backs the
     * Bluetooth panel's remeasure action and several dialog buttons.
     */
    private View.OnClickListener resetListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (handler.hasMessages(2)) {
                handler.removeMessages(2);
            }
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            //恢复到测试前视图
            if (bleDialogView.getVisibility() == View.VISIBLE) {
                bleDialogView.setVisibility(View.GONE);
            }
            beforeTestView.setVisibility(View.VISIBLE);
            tipLayout.setVisibility(View.VISIBLE);
            if (distanceTestingView.getVisibility() == View.VISIBLE) {
                distanceTestingView.setVisibility(View.GONE);
                distanceTestingView.showCompletedView(false);
                distanceTestingView.onInfo("0");
                distanceTestingView.onWarning("00:00");
                distanceTestingView.onError("0");
            }
            if (timeTestingView.getVisibility() == View.VISIBLE) {
                timeTestingView.setVisibility(View.GONE);
                timeTestingView.showCompletedView(false);
                timeTestingView.onInfo("0");
                timeTestingView.onWarning("00:00");
                timeTestingView.onError("0");
            }
            if (bottomButtons.getVisibility() == View.VISIBLE) {
                bottomButtons.setVisibility(View.GONE);//不显示底部按钮
            }
            bleDialogView.setConnectEnabled(true);//可以进行连接
            testCompleted = false;
            testRunning = false;
            recording = false;//不进行定位记录
        }
    };

    /**
     * Only closes the dialog; recording and the track carry on.
     */
    private View.OnClickListener continueListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    };

    /**
     * Goes through onBackPressed, so a running test asks before exiting.
     */
    private View.OnClickListener backListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            onBackPressed();
        }
    };

    /**
     * Starts the permission check, whose status decides the next step in handlePermissionResult.
     */
    private View.OnClickListener beginListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            requestLocationPermissions();
        }
    };

    /**
     * Only asks for confirmation; the reset itself is done by confirmRetestListener.
     */
    private View.OnClickListener retestListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            showMapDialog(1);
        }
    };
    /**
     * Clears the stored questionnaire, test data, result and submit flag, opens the commit page
     * through SchemeManager, reports false to the assessment callback and closes. The keys are
     * removed before the serial-number and host checks, so when either is missing the stored test
     * is still cleared, a toast is shown and the activity stays open.
     */
    private View.OnClickListener confirmRetestListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            //重置数据
            PrefsStore.INSTANCE.removeKey("fitness_test_question", MapTestActivity.this);
            PrefsStore.INSTANCE.removeKey("fitness_test_data", MapTestActivity.this);
            PrefsStore.INSTANCE.removeKey("map_measure_result", MapTestActivity.this);
            PrefsStore.INSTANCE.removeKey("map_submit_result", MapTestActivity.this);
            String sn = LepuBluetoothManager.getInstance().getLoginPatientSn();
            if (TextUtils.isEmpty(sn)) {
                Toast.makeText(MapTestActivity.this, R.string.submit_data_check_summary, Toast.LENGTH_LONG).show();
                return;
            }
            String host = EnvManager.Companion.getInstance().getHost(sn);
            if (TextUtils.isEmpty(host)) {
                Toast.makeText(MapTestActivity.this, R.string.submit_data_check_summary, Toast.LENGTH_LONG).show();
                return;
            }
            String commit = EnvManager.Companion.getInstance().getCommitPage();
            // The raw commit-page template is passed here, while configureUploadRequest fills in
            // host and data first.
            SchemeManager.getInstance().processUrl(commit);
            if (LepuBluetoothManager.getInstance().getAssessStateCallback() != null) {
                LepuBluetoothManager.getInstance().getAssessStateCallback().onResult(false);
            }
            finish();//关闭当前页面
        }
    };
    private View.OnClickListener submitDataListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            uploadTestData();
        }
    };
    private View.OnClickListener dismissListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    };
    /**
     * Dismisses the prompt and asks the manager to turn Bluetooth on; a toast appears only when
     * that fails.
     */
    private View.OnClickListener openBluetoothListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (dialog != null && dialog.isShowing()) {
                dialog.dismiss();
            }
            LepuBluetoothManager.getInstance().enableBluetooth(result -> {
                if (!result) {
                    //打开蓝牙失败了，提示用户
                    Toast.makeText(MapTestActivity.this, R.string.open_bluetooth_failed, Toast.LENGTH_LONG).show();
                }
            });
        }
    };

    //检查定位权限
    private void requestLocationPermissions() {
        // Once a test is running, further begin taps are ignored.
        if (testRunning) {
            return;
        }
        String[] perms = new String[]{
                permission.ACCESS_COARSE_LOCATION,
                permission.ACCESS_FINE_LOCATION,
        };
        // The permission status integer is handled in handlePermissionResult.
        LepuBluetoothManager.getInstance().checkPermissions(perms, result -> handlePermissionResult(result));
    }

    //定位权限失败显示对话框
    private void showGpsPermissionFailed() {
        showMapDialog(2);
    }

    //去测试
    private void startBleTest() {
        // When not connected, the Bluetooth panel opens and a saved device address is connected
        // automatically; with no saved address the panel waits for a manual connection, and this
        // tap does not start the test.
        if (!LepuBluetoothManager.getInstance().isConnected()) {
            bleDialogView.setVisibility(View.VISIBLE);
            String address = PrefsStore.INSTANCE.getString("bound_address", this);
            if (!TextUtils.isEmpty(address)) {
                //绑定过设备的，去自动连接，没有连接的话则手动去连接
                LepuBluetoothManager.getInstance().connectDevice(address);
            }
        } else {
            int heartRate = LepuBluetoothManager.getInstance().getHeartRate();
            // A heart rate of 0 or below means no data has arrived yet.
            if (heartRate <= 0) {
                showMapDialog(3);//提示没有接收到心率数据
            } else {
                // With a live rate, the manager starts recording, the mode's test view replaces
                // the start view, and tracking begins.
                LepuBluetoothManager.getInstance().startRecording();
                beforeTestView.setVisibility(View.GONE);
                if (isDistanceMode()) {
                    distanceTestingView.setVisibility(View.VISIBLE);
                    timeTestingView.setVisibility(View.GONE);
                } else {
                    timeTestingView.setVisibility(View.VISIBLE);
                    distanceTestingView.setVisibility(View.GONE);
                }
                testRunning = true;
                startTracking();//开始记录数据
            }
        }
    }

    //记录时间和距离等
    private void startTracking() {
        // Must be set here, or the next fix in onLocationChanged would only update lastLatLng and
        // draw nothing.
        recording = true;
        // If a fix arrived before the test, that fix becomes the start point with its marker and
        // first polyline point; if none has arrived, onLocationChanged takes the first fix during
        // recording as the start.
        if (firstLatLng == null && lastLatLng != null) {
            //以最后一次定位点作为起点，并添加开始标注
            if (mapLoaded) {
                log("startLocation addMarker map_start");
                aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.map_start)).position(lastLatLng));
            }
            firstLatLng = lastLatLng;
            //添加最新点到线
            getPolylineOptions().add(firstLatLng);
        }
    }

    @Override
    public void activate(OnLocationChangedListener onLocationChangedListener) {
        // A null listener is ignored, which leaves any previous one in place.
        if (onLocationChangedListener != null) {
            locationListener = onLocationChangedListener;
        }
    }

    /**
     * distance is the running distance from the location service. It is cut to an int for display, so
     * 123.9 shows as "123".
     */
    @Override
    public void onLocationChanged(double distance, AMapLocation aMapLocation) {
        log("onUpdate distance=" + distance);
        //更新图标位置，更新地图
        if (locationListener != null) {
            // Forwarded before any filtering, so the location dot moves on every fix, repeated
            // ones included.
            locationListener.onLocationChanged(aMapLocation);
        }
        LatLng latLng = new LatLng(aMapLocation.getLatitude(), aMapLocation.getLongitude());
        if (recording) {
            //仅在开始测试的时候再进行绘制线图和添加marker
            if (firstLatLng == null) {
                //记录起点并添加开始标注
                if (mapLoaded) {
                    aMap.addMarker(new MarkerOptions().icon(BitmapDescriptorFactory.fromResource(R.drawable.map_start)).position(latLng));
                }
                firstLatLng = latLng;
            }
            // When startTracking has already set both points, lastLatLng is not null, so the next
            // new fix is appended and drawn; only a track that started with no fix takes this
            // first branch.
            if (lastLatLng == null) {
                lastLatLng = latLng;
                //添加最新点到线
                getPolylineOptions().add(latLng);
            } else {
                // A fix equal to the previous one returns early: no duplicate point, no redraw and
                // no distance update.
                if (lastLatLng.equals(latLng)) {
                    return;
                }
                //添加最新点到线
                getPolylineOptions().add(latLng);
                lastLatLng = latLng;
            }
            //显示绘制信息
            drawPolyline();
            //更新距离
            notifyDistance(String.valueOf((int) distance));
        } else {
            // Before the test only the latest fix is kept, ready for startTracking; nothing is
            // drawn or dispatched.
            if (lastLatLng == null) {
                lastLatLng = latLng;
            } else {
                if (lastLatLng.equals(latLng)) {
                    return;
                }
                lastLatLng = latLng;
                return;
            }
        }
    }

    @Override
    public void deactivate() {
        // After this, fixes are no longer forwarded to the map.
        locationListener = null;
    }

    @Override
    public void onCompleted(double distance, HeartRateResult result) {
        // Unregisters first, so later heart-rate and location callbacks no longer reach this
        // activity.
        unregisterTasks();
        if (result != null) {
            // Saving the result as JSON lets restoreState rebuild the completed screen on the next
            // launch; a null result is neither saved nor reported to the assessment callback.
            PrefsStore.INSTANCE.putString("map_measure_result", new Gson().toJson(result), getApplicationContext());
            if (LepuBluetoothManager.getInstance().getAssessStateCallback() != null) {
                LepuBluetoothManager.getInstance().getAssessStateCallback().onResult(true);
            }
        }
        this.result = result;
        log("onCompleted mResult:" + (this.result != null ? this.result.toString() : ""));
        //显示完成界面
        testCompleted = true;
        recording = false;
        PrefsStore.INSTANCE.setFlag("retest_begin", this);
        if (isDistanceMode()) {
            distanceTestingView.showCompletedView(true);
        } else {
            timeTestingView.showCompletedView(true);
        }
        tipLayout.setVisibility(View.GONE);
        bottomButtons.setVisibility(View.VISIBLE);
        leftButton.setText(R.string.retest);
        rightButton.setText(R.string.submit);
        leftButton.setOnClickListener(retestListener);
        rightButton.setOnClickListener(submitDataListener);
        //添加测试结束点
        if (aMap != null && mapLoaded) {
            log("onCompleted addMarker map_end");
            try {
                //可能是定位失败了，导致lastLatLng是空的，直接try掉
                aMap.addMarker(new MarkerOptions()
                        .position(lastLatLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.map_end)));
            } catch (Throwable throwable) {
                throwable.printStackTrace();
            }
        }
        //显示状态
        if (this.result != null) {
            // The result's realTimeHR replaces the last live rate in the completed view.
            if (isDistanceMode()) {
                distanceTestingView.onError(String.valueOf(this.result.realTimeHR));
            } else {
                timeTestingView.onError(String.valueOf(this.result.realTimeHR));
            }
        }
    }

    @Override
    public void onLocationError(int error) {
        // Location failures are only logged, and the test keeps running.
        log("onLocationFailed " + error);
    }

    @Override
    public void onMessage(String message) {
        //无需处理
    }

    /**
     * The intent's "value" bundle is saved when both its "data" and "question" strings are
     * non-empty; otherwise the previously saved test data is used.
     */
    private void loadIntentData() {
        String value = "";
        Intent intent = getIntent();
        if (intent != null) {
            Bundle bundle = intent.getBundleExtra("value");
            if (bundle != null) {
                value = bundle.getString("data");
                String question = bundle.getString("question");
                if (!TextUtils.isEmpty(value) && !TextUtils.isEmpty(question)) {
                    PrefsStore.INSTANCE.putString("fitness_test_question", question, this);
                    PrefsStore.INSTANCE.putString("fitness_test_data", value, this);
                } else {
                    value = PrefsStore.INSTANCE.getString("fitness_test_data", this);
                }
            } else {
                value = PrefsStore.INSTANCE.getString("fitness_test_data", this);
            }
        }
        String type = "";
        try {
            JSONObject object = new JSONObject(value);
            type = object.getString("ipaqGrade");
        } catch (JSONException e) {
            e.printStackTrace();
        }
        // A grade equal, ignoring case, to the R.string.low text gives "time" and any other
        // non-empty grade gives "distance"; a missing grade or JSON that fails to parse, such as
        // the empty string left when there is no intent, keeps the current value.
        if (!TextUtils.isEmpty(type)) {
            if (getResources().getString(R.string.low).equalsIgnoreCase(type)) {
                measureType = "time";
            } else {
                measureType = "distance";
            }
        }
        // Saved so restoreState can recover the mode together with a stored result.
        PrefsStore.INSTANCE.putString("map_measure_type", measureType, this);
    }

    @Override
    public void onBackPressed() {
        // While recording, back opens the stop-or-continue dialog instead of leaving.
        if (recording) {
            showMapDialog(5);
        } else {
            exitActivity();
        }
    }

    public void exitActivity() {
        finish();
    }

    //分发测试距离数据
    private void notifyDistance(String value) {
        // The three notify methods share this shape, each using a fixed slot: distance goes
        // through onInfo, heart rate through onError and time through onWarning. Empty values, a
        // null or empty listener list and a completed test are ignored.
        if (testCompleted) {
            return;
        }
        if (!TextUtils.isEmpty(value) && dataListeners != null && !dataListeners.isEmpty()) {
            for (MessageListener listener : dataListeners) {
                listener.onInfo(value);
            }
        }
    }

    //分发测试心率数据
    private void notifyHeartRate(String value) {
        if (testCompleted) {
            return;
        }
        if (!TextUtils.isEmpty(value) && dataListeners != null && !dataListeners.isEmpty()) {
            for (MessageListener listener : dataListeners) {
                listener.onError(value);
            }
        }
    }

    //分发测试时间数据
    private void notifyTime(String value) {
        if (testCompleted) {
            return;
        }
        if (!TextUtils.isEmpty(value) && dataListeners != null && !dataListeners.isEmpty()) {
            for (MessageListener listener : dataListeners) {
                listener.onWarning(value);
            }
        }
    }

    /**
     * Registers this activity under the three callback keys before the bind starts.
     */
    private void bindFrontService() {
        registerTasks();
        Intent intent = new Intent(this, LepuFrontService.class);
        intent.putExtra("task_map_param_mode", measureType);
        intent.putExtra("task_map", true);
        // A type unique to the current time makes Intent.filterEquals treat this intent as
        // different from any earlier one.
        intent.setType("" + System.currentTimeMillis());
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LepuFrontService.LocalBinder binder = (LepuFrontService.LocalBinder) service;
                frontService = binder.getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
                frontService = null;
            }
        };
        // BIND_AUTO_CREATE creates the service if needed; frontService stays null until
        // onServiceConnected runs.
        bindService(intent, serviceConnection, BIND_AUTO_CREATE);
        log("startService");
    }

    /**
     * unregisterTasks removes the same three keys, so the two lists must match.
     */
    private void registerTasks() {
        ListenerManager listenerManager = ListenerManager.getInstance();
        listenerManager.addCallback("task_hr_cb", this);
        listenerManager.addCallback("task_hr_er", this);
        listenerManager.addCallback("task_map", this);
    }

    /**
     * Catches anything thrown, for example by unbindService when the connection is no longer
     * bound, so onDestroy still finishes.
     */
    private void stopService() {
        try {
            unregisterTasks();
            unbindService(serviceConnection);
            log("stopService");
        } catch (Throwable e) {
            log("stopService exception");
            e.printStackTrace();
        }
    }

    private void unregisterTasks() {
        ListenerManager listenerManager = ListenerManager.getInstance();
        listenerManager.removeCallback("task_hr_cb", this);
        listenerManager.removeCallback("task_hr_er", this);
        listenerManager.removeCallback("task_map", this);
    }

    /**
     * Fills the commit-page URL template: "${ixsanex}" becomes the host and "${data}" the
     * URI-encoded encrypted body, then the token is appended for this patient.
     */
    private Unit configureUploadRequest(String baseUrl, String encrypted, String patientSn, SchemeRequest.Builder builder) {
        String url = EnvManager.Companion.getInstance().getCommitPage()
                .replace("${ixsanex}", baseUrl)
                .replace("${data}", Uri.encode(encrypted));
        url = EnvManager.Companion.getInstance().appendToken(patientSn, url);
        builder.setUri(Uri.parse(url));
        builder.setContext(MapTestActivity.this);
        // Both outcomes are posted to handler, which then updates the buttons or shows the error
        // dialog.
        builder.setCallback(new SchemeCallback() {
            @Override
            public void onSuccess(SchemeResponse response) {
                Map<String, Object> result = response.getData();
                // Only a "data" string whose JSON has code 0 counts as success and posts 3; an
                // empty map, a non-string value, unparsable JSON or any other code falls through
                // and posts 4.
                if (result.size() > 0) {
                    Object data = result.get("data");
                    int code = -1;
                    if (data instanceof String) {
                        try {
                            JSONObject json = new JSONObject((String) data);
                            code = json.getInt("code");
                            if (code == 0) {
                                handler.sendEmptyMessage(3);
                                return;
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                //上传失败了
                handler.sendEmptyMessage(4);
            }

            @Override
            public void onError(String message) {
                //网络错误了
                handler.sendEmptyMessage(4);
            }
        });
        // Returning Unit.INSTANCE lets this method serve as the body of the lambda given to
        // SchemeRequest.build.
        return Unit.INSTANCE;
    }

    private void sendUploadRequest(String baseUrl, String patientSn, String encrypted) {
        // An empty encrypted string sends nothing and posts no result message, so no dialog or
        // toast follows.
        if (!TextUtils.isEmpty(encrypted)) {
            SchemeRequest request = SchemeRequest.build(builder -> configureUploadRequest(baseUrl, encrypted, patientSn, builder));
            SchemeManager.getInstance().process(request);
        }
    }

    //提交测试结果，组装json数据
    public void uploadTestData() {
        // Without a result there is nothing to send, and no message is posted.
        if (result == null) {
            return;
        }
        JSONObject body = new JSONObject();
        try {
            String sn = LepuBluetoothManager.getInstance().getLoginPatientSn();
            if (TextUtils.isEmpty(sn)) {
                Toast.makeText(this, R.string.submit_data_check_summary, Toast.LENGTH_LONG).show();
                return;
            }
            String host = EnvManager.Companion.getInstance().getHost(sn);
            if (TextUtils.isEmpty(host)) {
                Toast.makeText(this, R.string.submit_data_check_summary, Toast.LENGTH_LONG).show();
                return;
            }
            // The body takes the form {"patientSn", "source":"patient", "deviceType",
            // "metricalData":[one object]}, and that object holds the questionnaire answers, test
            // method, grade and result figures.
            body.put("patientSn", sn);
            body.put("source", "patient");
            body.put("deviceType", getResources().getString(R.string.device_type));
            JSONArray array = new JSONArray();
            JSONObject object = new JSONObject();
            //问卷信息
            String data = PrefsStore.INSTANCE.getString("fitness_test_question", MapTestActivity.this);
            if (data != null && !TextUtils.isEmpty(data)) {
                JSONObject answers = new JSONObject(data);
                // getString throws JSONException for a missing key; the catch below then posts 4,
                // so incomplete stored answers end in the submit-error dialog.
                object.put("ques_intense_day", answers.getString("ques_intense_day"));
                object.put("ques_intense_min", answers.getString("ques_intense_min"));
                object.put("ques_mid_day", answers.getString("ques_mid_day"));
                object.put("ques_mid_min", answers.getString("ques_mid_min"));
                object.put("ques_walk_day", answers.getString("ques_walk_day"));
                object.put("ques_walk_min", answers.getString("ques_walk_min"));
            }
            data = PrefsStore.INSTANCE.getString("fitness_test_data", MapTestActivity.this);
            if (data != null && !TextUtils.isEmpty(data)) {
                JSONObject fitnessData = new JSONObject(data);
                object.put("fitness_test_method", fitnessData.getString("fitnessTestMethod"));
                object.put("ipaq_grade", fitnessData.getString("ipaqGrade"));
            }
            if (result != null) {
                object.put("total_distance", String.valueOf(result.distance));
                // The duration is divided by 60000 and sent as minutes; for a whole-number field,
                // 390000 gives 6, with the remainder dropped.
                object.put("total_duration", String.valueOf(result.durationTimes / (60 * 1000)));
                object.put("one_mile_walk_pulse", String.valueOf(result.realTimeHR));
                object.put("testDate", result.startTime);
            }
            array.put(object);
            // The encrypt callback gets the ciphertext and passes it, with the captured host and
            // serial number, to sendUploadRequest.
            body.put("metricalData", array);
            //加密后发送到服务器
            BaseUtilPlugin.aesEncrypt(body.toString(), encrypt -> sendUploadRequest(host, sn, encrypt));
        } catch (Exception e) {
            e.printStackTrace();
            handler.sendEmptyMessage(4);
        }
    }

    /**
     * With a stored result, this rebuilds the completed screen for the saved mode and picks the
     * buttons by the submit flag; without one, it reads the mode from the intent. In both cases it
     * then wires the remeasure and begin listeners and puts the single mode-matching view into
     * dataListeners.
     */
    private void restoreState() {
        String data = PrefsStore.INSTANCE.getString("map_measure_result", this);
        if (TextUtils.isEmpty(data)) {
            loadIntentData();
        } else {
            testCompleted = true;
            Gson gson = new Gson();
            result = gson.fromJson(data, HeartRateResult.class);
            measureType = PrefsStore.INSTANCE.getString("map_measure_type", this);
            if (isDistanceMode()) {
                distanceTestingView.setVisibility(View.VISIBLE);
                distanceTestingView.showCompletedView(true);
                // Distance mode shows the saved duration in the time slot, time mode shows the
                // saved distance in the distance slot, and both show the saved heart rate.
                distanceTestingView.onWarning(TimeFormatter.formatDurationHms(result.durationTimes));
                distanceTestingView.onError(String.valueOf(result.realTimeHR));
            } else {
                timeTestingView.setVisibility(View.VISIBLE);
                timeTestingView.showCompletedView(true);
                timeTestingView.onInfo(String.valueOf(result.distance));
                timeTestingView.onError(String.valueOf(result.realTimeHR));
            }
            //隐藏开启视图
            beforeTestView.setVisibility(View.GONE);
            // Connecting stays disabled until resetListener turns it back on.
            bleDialogView.setConnectEnabled(false);
            bottomButtons.setVisibility(View.VISIBLE);
            // A stored submit flag means the result was already uploaded, so back and retest are
            // offered instead of retest and submit.
            boolean isSubmit = PrefsStore.INSTANCE.getBoolean("map_submit_result", this);
            if (isSubmit) {
                leftButton.setText(R.string.go_to_back);
                rightButton.setText(R.string.retest);
                leftButton.setOnClickListener(backListener);
                rightButton.setOnClickListener(retestListener);
            } else {
                leftButton.setText(R.string.retest);
                rightButton.setText(R.string.submit);
                leftButton.setOnClickListener(retestListener);
                rightButton.setOnClickListener(submitDataListener);
            }
        }
        bleDialogView.setRemeasureListener(resetListener);
        dataListeners = new ArrayList<>();
        if (isDistanceMode()) {
            dataListeners.add(distanceTestingView);
            beforeTestView.setTitle(getResources().getString(R.string.test_distance_title));
        } else {
            dataListeners.add(timeTestingView);
            beforeTestView.setTitle(getResources().getString(R.string.test_6_minutest_title));
        }
        beforeTestView.setBeginListener(beginListener);
    }


    public boolean isDistanceMode() {
        // The literal comes first, so a null measureType gives false instead of throwing.
        return "distance".equalsIgnoreCase(measureType);
    }

    private void showMapDialog(int type) {
        //1 for retest reset，2 for gps permission error，
        //3 for no data，4 for 30s no data,5 for return（press the back button）,
        //6 for submit error,7 for open bluetooth
        if (dialog == null) {
            // The single instance is kept; each type below rewrites its text and button listeners.
            dialog = new MapDialog(this);
        }
        switch (type) {
            case 1:
                dialog.showTwoButtons("", getString(R.string.retest_summary),
                        getString(R.string.retest_cancel),
                        getString(R.string.retest_sure),
                        dismissListener, confirmRetestListener);
                break;
            case 2:
                dialog.showSingleButton("", getString(R.string.gps_permission_failed), getString(R.string.got_it),
                        resetListener);
                break;
            case 3:
                dialog.showSingleButton("", getString(R.string.dialog_summary_no_data_start),
                        getString(R.string.got_it), resetListener);
                break;
            case 4:
                dialog.showTwoButtons("", getString(R.string.summary_no_data),
                        getString(R.string.dialog_finish),
                        getString(R.string.no_data_restart),
                        finishListener, resetListener);
                break;
            case 5:
                dialog.showTwoButtons("", getString(R.string.back_summary),
                        getString(R.string.stop_test),
                        getString(R.string.continue_test),
                        finishListener, continueListener);
                break;
            case 6:
                dialog.showSingleButton("", getString(R.string.submit_error_summary), getString(R.string.got_it),
                        dismissListener);
                break;
            case 7:
                dialog.showTwoButtons("", getString(R.string.open_bluetooth),
                        getString(R.string.open_bluetooth_cancel),
                        getString(R.string.goto_open),
                        dismissListener, openBluetoothListener);
                break;
        }
        dialog.show();
    }

    private PolylineOptions getPolylineOptions() {
        // The same cached options are always returned, so every track point over the activity's
        // life builds up in one list.
        if (polylineOptions != null) {
            return polylineOptions;
        }
        polylineOptions = new PolylineOptions();
        polylineOptions.width(15);
        polylineOptions.color(Color.parseColor("#FF6F00"));
        return polylineOptions;
    }

    private void drawPolyline() {
        try {
            // A line needs two points; the first draw adds the polyline, and later draws replace
            // its points with the whole list.
            if (getPolylineOptions().getPoints().size() > 1) {
                if (polyline != null) {
                    polyline.setPoints(getPolylineOptions().getPoints());
                } else {
                    polyline = aMap.addPolyline(getPolylineOptions());
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Any status other than 0, -1 or -2 is ignored, and nothing happens.
     */
    private void handlePermissionResult(int result) {
        switch (result) {
            case 0:
                //权限都已经打开，下一步检测蓝牙
                startBleTest();
                break;
            case -1:
                //无蓝牙权限
                showMapDialog(7);
                break;
            case -2:
                //无定位权限
                showGpsPermissionFailed();
                break;
        }
    }

    private void log(String msg) {
        AppLog.logInfo(TAG, msg);
    }
}
