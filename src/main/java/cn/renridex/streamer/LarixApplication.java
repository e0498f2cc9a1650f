/*
 * Sets up process-wide services when the app starts and keeps track of the activity in front.
 * onCreate registers the class for activity lifecycle callbacks, then initialises the ObjectBox
 * store, crash reporting, the default shared-preferences file and the update checker. The started
 * and resumed callbacks store the latest activity in currentActivity, which exitSettings and
 * getCurrentActivity read; the other callbacks do nothing.
 */
package cn.renridex.streamer;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.multidex.MultiDexApplication;

import cn.renridex.streamer.preference.SettingsActivity;
import cn.renridex.streamer.upgrade.http.OKHttpUpdateHttpService;

import com.blankj.utilcode.util.AppUtils;
import com.blankj.utilcode.util.SPStaticUtils;
import com.blankj.utilcode.util.SPUtils;
import com.tencent.bugly.Bugly;
import com.xuexiang.xupdate.XUpdate;
import com.xuexiang.xupdate.utils.UpdateUtils;

public class LarixApplication extends MultiDexApplication implements  Application.ActivityLifecycleCallbacks{

    /**
     * Not cleared when that activity stops or is destroyed, so callers may get one that is no
     * longer shown.
     */
    private Activity currentActivity;
    @Override
    public void onCreate() {
        super.onCreate();
        // Registered first so that every activity launched afterwards is tracked.
        registerActivityLifecycleCallbacks(this);
        ObjectBox.init(this);
        Bugly.init(getApplicationContext(), "YOUR_BUGLY_APP_ID", false);
        // Uses the file named after the package plus _preferences, the name Android gives default
        // shared preferences, so static reads see values written by preference screens.
        SPStaticUtils.setDefaultSPUtils(SPUtils.getInstance(AppUtils.getAppPackageName()+"_preferences"));
        initUpdate();
    }


    @Override
    public void onTerminate() {
        super.onTerminate();
        unregisterActivityLifecycleCallbacks(this);
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {
        currentActivity = activity;
    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {

    }
    /**
     * Acts only when the settings screen is the tracked activity, returning result code 202 to the
     * activity that started it; otherwise nothing happens.
     */
    public void exitSettings(){
        if (currentActivity instanceof SettingsActivity){
            currentActivity.setResult(202);
            currentActivity.finish();
        }
    }

    public Activity getCurrentActivity(){
        return currentActivity;
    }


    /**
     * 初始化版本更新
     */
    private void initUpdate() {
        System.out.println("version_code:" + UpdateUtils.getVersionCode(this));
        // Update checks use GET over any network, send versionCode and the package name as appKey
        // with each request, and go through the OkHttp-backed service, with automatic mode off.
        XUpdate.get()
                .debug(true)
                .isWifiOnly(false)
                .isGet(true)                  //使用get请求检查版本
                .isAutoMode(false)
                .param("versionCode", UpdateUtils.getVersionCode(this))    //设置默认公共请求参数
                .param("appKey",getPackageName())           //设置默认公共请求参数
                .supportSilentInstall(true)
                .setIUpdateHttpService(new OKHttpUpdateHttpService())
                .init(this);
    }
}
