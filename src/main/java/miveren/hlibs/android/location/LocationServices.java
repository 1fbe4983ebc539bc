/*
 * Fetches one device location and hands it to an optional A<Location> callback. All the work
 * happens in the four-argument constructor. If GPS is off, the callback gets null and nothing else
 * happens. Otherwise it either uses the passive provider's cached fix (outside real-time mode) or
 * registers one listener for network and/or GPS updates on the main looper. The listener, the
 * cached-fix branch and a 15-second timer each end in stopUpdate, which unregisters the listener
 * and calls the callback again, so callers can see the callback more than once and must accept
 * null.
 */
package miveren.hlibs.android.location;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.List;

import miveren.hlibs.android.helper.Ui;
import miveren.hlibs.android.simple.LocationListener;
import miveren.hlibs.java.A;

public class LocationServices {
    /**
     * Never set by the constructors; stopUpdate fetches it from mContext the first time it runs,
     * before removing updates.
     */
    protected LocationManager locationManager;
    /**
     * Created only after the GPS check passes, so it stays null when GPS is off.
     */
    protected LocationListener locationListener;
    private final Context mContext;
    /**
     * Kept so that stopUpdate, which runs after the constructor has returned, can still deliver a
     * result.
     */
    private A<Location> mCallback;

    /**
     * This instance's mode, which decides what its stopUpdate reports.
     */
    private boolean mRealtime = false;
    /**
     * 1000 * 60 * 5 = 300000 ms, the minimum time between updates in real-time mode.
     */
    private static final long REAL_TIME_BW_UPDATES = 1000 * 60 * 5;
    /**
     * 900000 ms (15 minutes), the minimum time between updates outside real-time mode.
     */
    private static final long LOW_TIME_BW_UPDATES = 1000 * 60 * 15;
    private static final long MIN_DISTANCE_CHANGE_FOR_UPDATES = 500; // 500 meters
    
    /**
     * Set true once a result path has run: a cached fix, a listener fix or stopUpdate itself; the
     * GPS-off and exception paths leave it false.
     */
    public boolean _isResultted = false;
    /**
     * Delay in milliseconds (15 s) before the constructor's timer calls stopUpdate, which bounds
     * how long the listener stays registered when no fix arrives.
     */
    private static final int DEF_UPDATE_TIME = 15000;
    /**
     * Holds the last fix the listener received, or the cached passive fix; stopUpdate reports it
     * in real-time mode.
     */
    public Location lastLocation;
    
    /**
     * The convenience overloads take the manager from ctx and default the callback to null.
     */
    public LocationServices(Context ctx, boolean realTime) {
        this(ctx,   (LocationManager)(ctx.getSystemService(Context.LOCATION_SERVICE)), realTime, null);
    }

    public LocationServices(Context ctx, boolean realTime, A<Location> callback) {
        this(ctx , (LocationManager)(ctx.getSystemService(Context.LOCATION_SERVICE)), realTime, callback);
    }

    public LocationServices(Context ctx, LocationManager mLocationMgr, boolean realTime) {
        this(ctx, mLocationMgr, realTime, null);
    }

    public LocationServices(final Context ctx, final LocationManager mLocationMgr, boolean realTime, final A<Location> callback) {
        mContext = ctx;
        mCallback = callback;
        mRealtime = realTime;
        Location lastKnownLocation = null;
        // The GPS check uses this manager from ctx, not the mLocationMgr argument; every request
        // below goes through mLocationMgr.
        LocationManager locationMgr = (LocationManager) ctx.getSystemService(Context.LOCATION_SERVICE);

        // getting GPS status
        boolean gpsEnabled = locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER);
        // With GPS off, no listener or timer is set up, so the callback gets null exactly once.
        if(!gpsEnabled) {
            if(callback!=null)
                callback.a(null);
            return;
        }

        // The real-time branch below replaces this with the 5-minute interval.
        long time_bw_updates = LOW_TIME_BW_UPDATES;
        try {
            // The first delivered fix is stored and forwarded when non-null, then stopUpdate
            // removes the listener and calls the callback a second time (in real-time mode with
            // the same fix).
            locationListener = new LocationListener(location -> {
                lastLocation = location;
                if (location != null) {
                    if (callback != null)
                        callback.a(location);
                }
                _isResultted = true;
                stopUpdate();
            });
            if (!realTime) {
                // use the last passive location when available
                List<String> providers = mLocationMgr.getAllProviders();
                if (providers.contains(LocationManager.PASSIVE_PROVIDER))
                    lastKnownLocation = mLocationMgr.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
            } else {
                time_bw_updates = REAL_TIME_BW_UPDATES;
            }
            // Network updates are requested only outside real-time mode when no cached fix exists.
            // In real-time mode lastKnownLocation stays null, so only GPS is requested.
            if (lastKnownLocation == null && !realTime) {
                List<String> providers = mLocationMgr.getAllProviders();
                if (providers.contains(LocationManager.NETWORK_PROVIDER))
                    mLocationMgr.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, time_bw_updates, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener, Looper.getMainLooper());
            }
            if (lastKnownLocation == null) {
                List<String> providers = mLocationMgr.getAllProviders();
                // Each provider is checked against getAllProviders before requesting, so an absent
                // provider is skipped.
                if (providers.contains(LocationManager.GPS_PROVIDER))
                    mLocationMgr.requestLocationUpdates(LocationManager.GPS_PROVIDER, time_bw_updates, MIN_DISTANCE_CHANGE_FOR_UPDATES, locationListener, Looper.getMainLooper());
            }

            // This path runs only outside real-time mode, so the callback first gets the cached
            // fix and then, through stopUpdate, the passive last-known location again.
            if(mCallback != null && lastKnownLocation != null) {
                mCallback.a(lastKnownLocation);
                stopUpdate();
            }
            // Set only when a cached fix was found; otherwise the listener or the time-out sets them.
            if (lastKnownLocation != null) {
                _isResultted = true;
                lastLocation = lastKnownLocation;
            }
            // Posted whenever the try reaches this point, even if a result already came, so
            // stopUpdate runs once more after 15 s and calls the callback again.
            new Handler(Looper.getMainLooper()).postDelayed(()->  stopUpdate(), DEF_UPDATE_TIME);
        } catch (Exception ex) {
            // Any exception, such as the SecurityException requestLocationUpdates throws without
            // location permission, delivers null and shows a toast; from API level M the toast
            // asks for access because permissions are granted at run time there.
            if (callback != null)
                callback.a(null);
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                Ui.showUiToast(ctx, "Please open app and allow access GPS location!");
            } else {
                Ui.showUiToast(ctx, "Cant get you location!");
            }
        }
    }

    /**
     * Request codes for requestPermissions; the Activity's permission-result handler can tell the
     * two requests apart by them.
     */
    final static public int MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION = 12001;
    final static public int MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 12002;
    /**
     * Below API level M this does nothing, since permissions are granted at install time there.
     * Otherwise it requests each missing permission in its own call, fine first, then coarse.
     */
    public static void requestGPSPermisson(Activity ctx) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ctx, new String [] {Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_FINE_LOCATION);
            }

            if (ContextCompat.checkSelfPermission(ctx, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(ctx, new String [] {Manifest.permission.ACCESS_COARSE_LOCATION}, MY_PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION);
            }
        }
    }

    /**
     * Stop using GPS listener Calling this function will stop using GPS in your
     * app
     */
    public void stopUpdate() {
        if(locationManager == null)
            locationManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
        try {
            // Failures while unregistering are ignored so that the callback below still runs.
            locationManager.removeUpdates(locationListener);
        } catch (Exception ignored) {
        }
        if (mCallback != null) {
            // Outside real-time mode, the callback gets the passive last-known location (possibly
            // null); in real-time mode (or with no passive provider) it gets the fix this instance
            // received, or null.
            if (locationManager.getAllProviders().contains(LocationManager.PASSIVE_PROVIDER) && !mRealtime) // return last know only passive location
                mCallback.a(locationManager.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER));
            else
                mCallback.a(lastLocation);
        }
        _isResultted = true;
    }

    /**
     * Function to check GPS/wifi enabled
     * 
     * @return boolean
     */
    public static boolean isEnable(LocationManager locationMgr) {

        // Network is checked first, and either enabled provider is enough to return true.
        if (locationMgr.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            return true;
        }

        if (locationMgr.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            return true;
        }
        return false;
    }

}
