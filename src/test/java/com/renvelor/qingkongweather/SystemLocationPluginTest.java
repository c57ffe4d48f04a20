/*
 * Tests the SystemLocation plugin against Robolectric's shadow LocationManager, setting the coarse
 * permission, the location switch and the network provider per test. getCurrentPosition resolves
 * from the network provider's last known fix when that fix is young enough. Otherwise it waits for
 * a live fix until a timeout. It rejects up front when the permission, location services or the
 * provider are missing. Permission checks and requests answer under both the location and
 * coarseLocation keys.
 */
package com.renvelor.qingkongweather;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.SystemClock;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowSystemClock;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class SystemLocationPluginTest {
    private WebLayer web;
    private ShadowLocationManager locations;

    @Before
    public void setUp() throws Exception {
        web = new WebLayer();
        // The phone has been on for an hour, so fixes can be older than its clock's start.
        ShadowSystemClock.advanceBy(Duration.ofHours(1));
        locations = shadowOf((LocationManager) web.activity
            .getSystemService(Context.LOCATION_SERVICE));
    }

    private void allowLocation() {
        // The coarse permission and the network provider are all a fix needs here, and no other
        // provider is enabled.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    /**
     * Builds a network fix that is ageMillis old on both clocks, wall time and elapsed realtime,
     * so either clock agrees when compared with maximumAge. For example, 60_000 ms becomes
     * 60_000_000_000 ns of elapsed time.
     */
    private static Location fix(double latitude, long ageMillis) {
        Location location = new Location(LocationManager.NETWORK_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(116.4);
        location.setAccuracy(500f);
        location.setTime(System.currentTimeMillis() - ageMillis);
        location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos() - ageMillis * 1_000_000);
        return location;
    }

    @Test
    public void recentFixResolvesWithCoordsAndTimestamp() throws Exception {
        allowLocation();
        // The fix is one minute old, which is within the default maximum age, since the empty
        // options still resolve from it.
        Location recent = fix(39.9, 60_000);
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, recent);

        JSONObject position = web.resolved(web.call("SystemLocation", "getCurrentPosition", "{}"));

        JSONObject coords = position.getJSONObject("coords");
        assertEquals(39.9, coords.getDouble("latitude"), 1e-9);
        assertEquals(116.4, coords.getDouble("longitude"), 1e-9);
        assertEquals(500.0, coords.getDouble("accuracy"), 1e-9);
        // The timestamp is the fix's wall-clock time, not the time of the call.
        assertEquals(recent.getTime(), position.getLong("timestamp"));
    }

    @Test
    public void withoutARecentFixALiveNetworkFixResolves() throws Exception {
        allowLocation();
        String id = web.call("SystemLocation", "getCurrentPosition", "{}");
        // There is no last known fix, so the call waits on a live update.
        assertNull(web.answer(id));

        locations.simulateLocation(fix(31.2, 0));
        // The simulated fix goes to the plugin's listener, and idling lets the answer reach the
        // web layer.
        web.idle();

        assertEquals(31.2, web.resolved(id).getJSONObject("coords").getDouble("latitude"), 1e-9);
    }

    @Test
    public void callersMaximumAgeAndTimeoutCount() throws Exception {
        allowLocation();
        // The fix is ten minutes old, so the outcome depends on each call's maximumAge.
        locations.setLastKnownLocation(LocationManager.NETWORK_PROVIDER, fix(22.5, 10 * 60_000));

        String older = web.call("SystemLocation", "getCurrentPosition", "{\"maximumAge\":1200000}");
        // 1_200_000 ms is 20 minutes, so the 10-minute fix resolves at once.
        assertEquals(22.5, web.resolved(older).getJSONObject("coords").getDouble("latitude"), 1e-9);

        // A timeout above the bound is clamped to 18 s.
        String slow = web.call("SystemLocation", "getCurrentPosition", "{\"maximumAge\":60000,\"timeout\":30000}");
        // The 10-minute fix fails the one-minute maximumAge, so the call waits for a live fix that
        // never comes. At 17 s it is still unanswered.
        web.advance(Duration.ofSeconds(17));
        assertNull(web.answer(slow));
        web.advance(Duration.ofSeconds(1));
        assertEquals("定位超时，请确认系统定位已开启后重试。", web.rejection(slow));
    }

    @Test
    public void rejectsWithoutPermissionLocationOrProvider() throws Exception {
        // With no permission granted, the call rejects before location services are checked.
        assertEquals("请先确认本次定位用途，并允许系统大致位置权限；也可以手动选城。",
            web.rejection(web.call("SystemLocation", "getCurrentPosition", "{}")));

        allowLocation();
        // The permission is held but the system location switch is off, which gives its own
        // message.
        locations.setLocationEnabled(false);
        assertEquals("请先在手机系统设置中开启定位服务。",
            web.rejection(web.call("SystemLocation", "getCurrentPosition", "{}")));

        locations.setLocationEnabled(true);
        locations.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        // Location is on but the network provider is off, so no usable provider remains.
        assertEquals("手机没有可用的定位方式，请开启系统定位服务后重试。",
            web.rejection(web.call("SystemLocation", "getCurrentPosition", "{}")));
    }

    @Test
    public void permissionsAnswerForBothAliases() throws Exception {
        JSONObject before = web.resolved(web.call("SystemLocation", "checkPermissions", "{}"));
        // Both keys report the one coarse permission, so they move together from prompt to
        // granted.
        assertEquals("prompt", before.getString("location"));
        assertEquals("prompt", before.getString("coarseLocation"));

        String request = web.call("SystemLocation", "requestPermissions", "{}");
        // The plugin started a permission request. Its request code is read back so the result is
        // routed to that request.
        int requestCode = shadowOf(web.activity).getLastRequestedPermission().requestCode;
        // The grant is also set on the application, so a later check of the permission sees it as
        // granted, not only the result passed to the callback.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION);
        web.activity.onRequestPermissionsResult(requestCode,
            new String[] { Manifest.permission.ACCESS_COARSE_LOCATION },
            new int[] { PackageManager.PERMISSION_GRANTED });
        web.idle();

        JSONObject after = web.resolved(request);
        assertEquals("granted", after.getString("location"));
        assertEquals("granted", after.getString("coarseLocation"));
    }
}
