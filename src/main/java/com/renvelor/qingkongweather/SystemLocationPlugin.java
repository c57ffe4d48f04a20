/*
 * Answers a JavaScript getCurrentPosition call with a single device location, or rejects it with a
 * message. It first checks the coarse permission and the system location switch, then returns the
 * freshest cached fix that is still within maximumAge. If there is none, it starts one-shot
 * requests on the network provider, plus GPS when fine permission is held, and races them against
 * a timeout. A shared AtomicBoolean lets exactly one outcome resolve or reject the call, and that
 * outcome cancels whatever requests are still pending.
 */
package com.renvelor.qingkongweather;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;

import androidx.core.content.ContextCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.PermissionState;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;
import com.getcapacitor.annotation.Permission;
import com.getcapacitor.annotation.PermissionCallback;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Both aliases map only to coarse location, so fine location is never requested here; GPS is used
 * only if that permission was already granted.
 */
@CapacitorPlugin(
    name = "SystemLocation",
    permissions = {
        @Permission(
            alias = "location",
            strings = { Manifest.permission.ACCESS_COARSE_LOCATION }
        ),
        @Permission(
            alias = "coarseLocation",
            strings = { Manifest.permission.ACCESS_COARSE_LOCATION }
        )
    }
)
public class SystemLocationPlugin extends Plugin {
    // Upper clamp for the caller's timeout; the matching 1000 ms lower bound is applied where the
    // timeout is read.
    private static final long MAX_TIMEOUT_MS = 18000L;

    @PluginMethod
    public void getCurrentPosition(PluginCall call) {
        // No permission prompt is started here; without a grant the call is rejected and the
        // prompt is left to the caller.
        if (getPermissionState("coarseLocation") != PermissionState.GRANTED) {
            call.reject("请先确认本次定位用途，并允许系统大致位置权限；也可以手动选城。");
            return;
        }

        findLocation(call);
    }

    @PermissionCallback
    private void locationPermissionCallback(PluginCall call) {
        // Re-checks the alias state after a permission request, then runs the same lookup as
        // getCurrentPosition.
        if (getPermissionState("coarseLocation") != PermissionState.GRANTED) {
            call.reject("定位权限未开启，请在系统设置中允许诗云天气访问位置信息。");
            return;
        }

        findLocation(call);
    }

    private void findLocation(PluginCall call) {
        LocationManager locationManager = (LocationManager) getContext().getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            call.reject("手机系统定位服务不可用。");
            return;
        }

        // isLocationEnabled only exists from API 28; on older systems a disabled service shows up
        // instead as an empty provider list below.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P && !locationManager.isLocationEnabled()) {
            call.reject("请先在手机系统设置中开启定位服务。");
            return;
        }

        // Checks the manifest permission directly, a second gate that is independent of the
        // Capacitor alias state.
        if (!hasLocationPermission()) {
            call.reject("定位权限未开启，请在系统设置中允许诗云天气访问位置信息。");
            return;
        }

        // Default is 300000 ms, or five minutes: a cached fix four minutes old is returned at
        // once, while a six-minute-old one falls through to a live request.
        long maximumAge = call.getData().optLong("maximumAge", 5 * 60 * 1000L);
        Location recentLocation = getRecentLocation(locationManager, maximumAge);
        if (recentLocation != null) {
            call.resolve(toResult(recentLocation));
            return;
        }

        List<String> providers = new ArrayList<>();
        List<String> preferredProviders = new ArrayList<>();
        preferredProviders.add(LocationManager.NETWORK_PROVIDER);
        // The GPS provider needs fine permission, so with coarse-only access the network provider
        // is the sole candidate.
        if (hasPreciseLocationPermission()) {
            preferredProviders.add(LocationManager.GPS_PROVIDER);
        }

        for (String provider : preferredProviders) {
            try {
                if (locationManager.isProviderEnabled(provider)) {
                    providers.add(provider);
                }
            } catch (IllegalArgumentException ignored) {
                // 某些机型没有对应 provider，跳过即可。
            } catch (SecurityException error) {
                call.reject("系统未授予应用定位权限。", error);
                return;
            }
        }

        if (providers.isEmpty()) {
            call.reject("手机没有可用的定位方式，请开启系统定位服务后重试。");
            return;
        }

        requestProviderLocations(locationManager, providers, call);
    }

    private boolean hasLocationPermission() {
        return ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.ACCESS_COARSE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    private boolean hasPreciseLocationPermission() {
        return ContextCompat.checkSelfPermission(
            getContext(),
            Manifest.permission.ACCESS_FINE_LOCATION
        ) == PackageManager.PERMISSION_GRANTED;
    }

    // Picks the newest cached fix among enabled providers that is no older than maximumAge, and
    // returns null when none qualify. Example: now 1000000, maximumAge 300000, fix time 650000
    // gives an age of 350000, which is skipped. The strict comparison keeps the first of equally
    // timed fixes.
    private Location getRecentLocation(LocationManager locationManager, long maximumAge) {
        long now = System.currentTimeMillis();
        Location bestLocation = null;

        try {
            List<String> providers = locationManager.getProviders(true);
            for (String provider : providers) {
                Location location = locationManager.getLastKnownLocation(provider);
                if (location == null) continue;
                if (now - location.getTime() > maximumAge) continue;
                if (bestLocation == null || location.getTime() > bestLocation.getTime()) {
                    bestLocation = location;
                }
            }
        } catch (SecurityException ignored) {
            // 这里不直接提示用户，最终仍会尝试主动请求定位。
            return null;
        }

        return bestLocation;
    }

    private void requestProviderLocations(
        LocationManager locationManager,
        List<String> providers,
        PluginCall call
    ) {
        // Single-completion latch: the timeout, a listener fix, a getCurrentLocation fix or a
        // security error each race on compareAndSet, and only the first one wins.
        AtomicBoolean finished = new AtomicBoolean(false);
        Handler handler = new Handler(Looper.getMainLooper());
        List<CancellationSignal> cancellationSignals = new ArrayList<>();
        // The timeout lambda is built before the listener exists, so it reads the listener through
        // this effectively final one-slot array.
        LocationListener[] listenerHolder = new LocationListener[1];
        Runnable timeoutTask = () -> {
            if (finished.compareAndSet(false, true)) {
                stopRequests(locationManager, listenerHolder[0], cancellationSignals);
                call.reject("定位超时，请确认系统定位已开启后重试。");
            }
        };

        LocationListener listener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                // Reached only on the pre-API-30 requestSingleUpdate path.
                if (!finished.compareAndSet(false, true)) return;
                handler.removeCallbacks(timeoutTask);
                stopRequests(locationManager, this, cancellationSignals);
                call.resolve(toResult(location));
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
                // 旧接口回调，保留即可。
            }

            @Override
            public void onProviderEnabled(String provider) {
                // 主动请求定位时不需要处理。
            }

            @Override
            public void onProviderDisabled(String provider) {
                // 单个 provider 关闭时等待其它 provider 或超时。
            }
        };

        listenerHolder[0] = listener;
        // Clamped to 1000 to 18000 ms. For example, 500 becomes 1000, 30000 becomes 18000, and an
        // absent value gives 8000.
        long timeout = Math.max(1000L, Math.min(MAX_TIMEOUT_MS, call.getData().optLong("timeout", 8000L)));
        // Posted before any request starts, so the call still ends even if every provider throws
        // IllegalArgumentException and nothing gets registered.
        handler.postDelayed(timeoutTask, timeout);

        for (String provider : providers) {
            try {
                // From API 30, each provider gets its own CancellationSignal so that losing
                // requests can be cancelled; older systems share the listener on the main looper.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    CancellationSignal cancellationSignal = new CancellationSignal();
                    cancellationSignals.add(cancellationSignal);
                    Executor executor = getContext().getMainExecutor();
                    locationManager.getCurrentLocation(
                        provider,
                        cancellationSignal,
                        executor,
                        location -> {
                            // getCurrentLocation can deliver null when no fix was obtained; that
                            // case is ignored so another provider or the timeout decides.
                            if (location == null) return;
                            if (!finished.compareAndSet(false, true)) return;
                            handler.removeCallbacks(timeoutTask);
                            stopRequests(locationManager, listener, cancellationSignals);
                            call.resolve(toResult(location));
                        }
                    );
                } else {
                    locationManager.requestSingleUpdate(provider, listener, Looper.getMainLooper());
                }
            } catch (IllegalArgumentException ignored) {
                // 某些 provider 在当前设备不支持。
            } catch (SecurityException error) {
                // Only acts if nothing has finished yet: it cancels requests already started,
                // rejects the call, and returns so no further providers are registered.
                if (finished.compareAndSet(false, true)) {
                    handler.removeCallbacks(timeoutTask);
                    stopRequests(locationManager, listener, cancellationSignals);
                    call.reject("系统未授予应用定位权限。", error);
                }
                return;
            }
        }
    }

    private void stopRequests(
        LocationManager locationManager,
        LocationListener listener,
        List<CancellationSignal> cancellationSignals
    ) {
        // Removes the listener used by pre-API-30 requests and cancels every signal, including the
        // one whose result just arrived.
        if (listener != null) {
            locationManager.removeUpdates(listener);
        }
        for (CancellationSignal signal : cancellationSignals) {
            signal.cancel();
        }
    }

    // Builds coords with latitude, longitude and accuracy, plus timestamp, the fix time in epoch
    // milliseconds. For a cached fix, this can be up to maximumAge old.
    private JSObject toResult(Location location) {
        JSObject coords = new JSObject();
        coords.put("latitude", location.getLatitude());
        coords.put("longitude", location.getLongitude());
        coords.put("accuracy", location.getAccuracy());

        JSObject result = new JSObject();
        result.put("coords", coords);
        result.put("timestamp", location.getTime());
        return result;
    }
}
