/*
 * Starts AppsFlyer tracking when the process starts and forwards the install conversion data that
 * the SDK reports to the listener set through setAppsFlyerListener, ignoring the other AppsFlyer
 * callbacks. Data that arrives while no listener is set is dropped, not kept.
 */
package com.badoo.twa;

import android.app.Application;
import android.support.annotation.Nullable;
import android.support.v4.util.Consumer;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;

import java.util.Map;

/**
 * The Application: starts AppsFlyer and hands the conversion data that it reports to the listener
 * that is set, if any.
 */
public class BadooLite extends Application implements AppsFlyerConversionListener {

    @Nullable
    private volatile Consumer<Map<String, String>> mAppsFlyerListener;

    @Override
    public void onCreate() {
        super.onCreate();
        AppsFlyerLib.getInstance().init(getString(R.string.appsflyer_dev_key), this, this);
        AppsFlyerLib.getInstance().startTracking(this);
    }

    public void setAppsFlyerListener(@Nullable Consumer<Map<String, String>> listener) {
        mAppsFlyerListener = listener;
    }

    @Override
    public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
        // Read once into a local, so a listener cleared on another thread between the null check
        // and the call can't make the call go to null.
        final Consumer<Map<String, String>> listener = mAppsFlyerListener;
        if (listener != null) {
            listener.accept(conversionData);
        }
    }

    @Override
    public void onInstallConversionFailure(String error) {
    }

    @Override
    public void onAppOpenAttribution(Map<String, String> attributionData) {
    }

    @Override
    public void onAttributionFailure(String error) {
    }
}
