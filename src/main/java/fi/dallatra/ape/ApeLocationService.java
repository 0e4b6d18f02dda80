/*
 * Runs as a foreground Android service that takes GPS location updates and GNSS status events,
 * keeps a fix flag and accumulates travelled distance into static fields that other code reads
 * directly. onCreate registers for updates, restores the distance totals saved in app preferences
 * and then deletes those keys, starts a one-second timer and posts the ongoing notification. Each
 * location goes through onLocationChanged to calculate, which advances the distance anchor and
 * notifies every registered Listener. The timer derives the moving flag from speed and tells
 * listeners when there is no fix. onDestroy undoes the registrations and the timer.
 */
package fi.dallatra.ape;

import android.app.ActivityManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.location.GpsStatus;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Debug;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.core.app.NotificationCompat;
import androidx.core.location.GnssStatusCompat;
import androidx.core.location.LocationManagerCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;

public class ApeLocationService extends Service implements LocationListener, GpsStatus.Listener {

    /**
     * Distance in metres that the new location must be from prevLocation before distance is
     * counted; calculate divides it by 1000 because its distance is in km.
     */
    static final float MIN_DISTANCE_BETWEEN_CALCULATIONS = 20;
    /**
     * Minimum interval in milliseconds between GPS updates, passed to requestLocationUpdates
     * together with a minimum distance of 0.
     */
    static final long MIN_TIME_BETWEEN_UPDATES = 1000;

    public static final String ACTION_LOCATION_BROADCAST = ApeLocationService.class.getName() + "LocationBroadcast";
    public static final String EXTRA_LATITUDE = "extra_latitude";
    public static final String EXTRA_LONGITUDE = "extra_longitude";
    public static final String EXTRA_SPEED = "extra_speed";
    public static final String EXTRA_DISTANCE = "extra_distance";

    /**
     * Last coordinates and bearing written by calculate, stored as floats and read from other
     * threads.
     */
    public static volatile float latitude = 0;
    public static volatile float longitude = 0;
    public static volatile float bearing = 0;
    /**
     * currentSpeed is in km/h; totalDistance and nonProfitDistance are in km and restored from
     * preferences in onCreate.
     */
    public static float currentSpeed, totalDistance, nonProfitDistance, locAccuracy;

    public static long lastLocationMillis = 0;
    /** Time of the last location update, which the GNSS status compares with. */
    private static long lastFixMillis = 0;
    /**
     * prevLocation is the anchor that distances are measured from; it only moves once a step of at
     * least 20 m is accepted or rejected as a jump.
     */
    public static Location prevLocation, currentLocation;


    private Handler timerHandler;
    private Runnable timerRunnable;
    private boolean prevHasFix;
    private Logger log;
    private LocationManager locationManager;

    /** Passes the GNSS engine's status events on to onGpsStatusChanged. */
    private final GnssStatusCompat.Callback gnssStatusCallback = new GnssStatusCompat.Callback() {
        @Override
        public void onFirstFix(int ttffMillis) {
            onGpsStatusChanged(GpsStatus.GPS_EVENT_FIRST_FIX);
        }

        @Override
        public void onSatelliteStatusChanged(GnssStatusCompat status) {
            onGpsStatusChanged(GpsStatus.GPS_EVENT_SATELLITE_STATUS);
        }

        @Override
        public void onStopped() {
            onGpsStatusChanged(GpsStatus.GPS_EVENT_STOPPED);
        }
    };

    /**
     * Static, so the registrations outlive any single service instance; each entry gets update
     * after every location and updateNoFix every second without a fix.
     */
    private static List<Listener> listener = new ArrayList<>();

    /**
     * hasGPSFix is set by location updates, GNSS events and provider loss, and is polled by the
     * timer; isMoving is only changed by the timer.
     */
    public static boolean hasGPSFix = false, isMoving=false;

    /**
     * Starts at 300 so the first location update already logs memory information; after that the
     * counter restarts at 0 and the memory log repeats every 300 updates.
     */
    private int locationChangeCounter = 300;

    private Notification notification = null;

    static final String NOTIFICATION_CHANNEL_ID = "fi.dallatra.rahtiape";

    public static void addListener(Listener lis) {
        listener.add(lis);
    }

    public static void removeListener(Listener lis) {
        listener.remove(lis);
    }


    /**
     * Counts consecutive one-second ticks with speed above 10 km/h.
     */
    private int moveCounter = 0;

    public ApeLocationService() {
        // The handler is bound to the looper of the thread that constructs the service, so the
        // timer and the GNSS callbacks registered with it run there.
        timerHandler = new Handler();
        timerRunnable = new Runnable() {

            @Override
            public void run() {
                if (prevHasFix != hasGPSFix) {
                    if (hasGPSFix)
                        log.debug("GPS FIX FOUND.");
                    else
                        log.debug("GPS FIX LOST!!!");
                    prevHasFix = hasGPSFix;
                }

                // Hysteresis: more than two consecutive ticks above 10 km/h (the third tick) set
                // isMoving, below 1 km/h clears it, and speeds from 1 to 10 leave both the flag
                // and the counter unchanged.
                if (currentSpeed > 10) {
                    moveCounter++;
                    if (moveCounter > 2)
                        isMoving = true;
                } else if (currentSpeed < 1) {
                    moveCounter = 0;
                    isMoving = false;
                }

                if (listener != null && !hasGPSFix) {
                    // Without a fix the last reported speed is stale, so it is zeroed before
                    // listeners are told.
                    currentSpeed = 0;
                    for (Listener info : listener) {
                        info.updateNoFix(getApplicationContext());
                    }
                }
                // Reschedules itself, so the runnable repeats every second until onDestroy removes
                // it.
                timerHandler.postDelayed(this, 1000);
            }
        };
    }


    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        log = Logger.getLogger("ApeLocationService");
        log.debug("APELocationservice started.");

        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, MIN_TIME_BETWEEN_UPDATES, 0, this);
        LocationManagerCompat.registerGnssStatusCallback(locationManager, gnssStatusCallback, timerHandler);
        totalDistance = AppGlobals.appPrefs(getApplicationContext()).getFloat("prevTotal", 0);
        nonProfitDistance = AppGlobals.appPrefs(getApplicationContext()).getFloat("prevNonProfit", 0);
        lastLocationMillis = AppGlobals.appPrefs(getApplicationContext()).getLong("prevLocMillis", 0);

        log.debug("getting saved distances... non-profit: " + nonProfitDistance + ", total: " + totalDistance);
        hasGPSFix = false;
        prevHasFix = false;

        // The saved coordinates are only applied to a prevLocation object that still exists from
        // earlier in the process; otherwise the anchor is cleared and calculate seeds it from the
        // next fix.
        if (AppGlobals.appPrefs(getApplicationContext()).contains("prevLat") && AppGlobals.appPrefs(getApplicationContext()).contains("prevLon") && prevLocation != null) {
            prevLocation.setLatitude(AppGlobals.appPrefs(getApplicationContext()).getFloat("prevLat", 0));
            prevLocation.setLongitude(AppGlobals.appPrefs(getApplicationContext()).getFloat("prevLon", 0));
        } else
            prevLocation = null;


        // The saved values are consumed once, so a later start without new saves begins from zero.
        AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevTotal").apply();
        AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevNonProfit").apply();
        AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevLat").apply();
        AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevLon").apply();
        AppGlobals.appPrefs(getApplicationContext()).edit().remove("prevLocMillis").apply();
        // Runs the first timer tick immediately.
        timerHandler.postDelayed(timerRunnable, 0);


        Intent notificationIntent = getPackageManager()
                .getLaunchIntentForPackage(getPackageName())
                .setPackage(null)
                .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);


        final PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, notificationIntent, 0);

        // From Android O a notification channel must exist before the foreground notification can
        // be shown.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            Log.wtf("servicetest", "notification own");
            startMyOwnForeground(pendingIntent);
        } else {
            Log.wtf("servicetest", "notification");

            try {
                notification = new NotificationCompat.Builder(this, "fi.dallatra.rahtiape")
                        .setOngoing(true)
                        .setSmallIcon(R.drawable.ic_launcher)
                        .setContentTitle(getString(R.string.app_name))
                        .setContentText("Versio " + ProductInfo.getApeVersion(getApplicationContext()))
                        .setContentIntent(pendingIntent)
                        .build();
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            // Puts the service in the foreground with id 1337, the same id used on O and later.
            startForeground(1337, notification);
        }
    }

    @RequiresApi(Build.VERSION_CODES.O)
    private void startMyOwnForeground(PendingIntent pendingIntent){

        // Creates or updates the channel whose id the notification builder below refers to.
        NotificationChannel channel = new NotificationChannel(NOTIFICATION_CHANNEL_ID,
                "RahtiAPE Background Service",
                NotificationManager.IMPORTANCE_DEFAULT);

        channel.setLightColor(Color.BLUE);
        channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        manager.createNotificationChannel(channel);

        try {
            notification = new NotificationCompat.Builder(this, NOTIFICATION_CHANNEL_ID)
                    .setOngoing(true)
                    .setSmallIcon(R.drawable.ic_launcher)
                    .setContentTitle(getString(R.string.app_name))
                    .setContentText("Versio " + ProductInfo.getApeVersion(getApplicationContext()))
                    .setContentIntent(pendingIntent)
                    .setPriority(NotificationManager.IMPORTANCE_DEFAULT)
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .build();
            Log.d("NOTIFICATION","new Notication window");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        startForeground(1337, notification);
    }

    @Override
    public void onDestroy() {
        // Stops the timer and unregisters from location updates and GNSS status so no callbacks
        // reach the destroyed service.
        timerHandler.removeCallbacks(timerRunnable);
        locationManager.removeUpdates(this);
        LocationManagerCompat.unregisterGnssStatusCallback(locationManager, gnssStatusCallback);
        log.debug("APELocationservice stopped.");
    }

    @Override
    public void onLocationChanged(Location location) {
        locationChangeCounter++;
        if (locationChangeCounter >= 300) {
            log.info(location.toString());
            locationChangeCounter = 0;

            // Diagnostic block: logs system memory, then per-process memory for every running
            // process with the app's package name.
            ActivityManager activityManager = (ActivityManager) getApplicationContext().getSystemService(ACTIVITY_SERVICE);

            ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
            activityManager.getMemoryInfo(memoryInfo);

            log.info("memoryInfo.availMem " + memoryInfo.availMem);
            log.info(" memoryInfo.lowMemory " + memoryInfo.lowMemory);
            log.info(" memoryInfo.threshold " + memoryInfo.threshold);
            List<ActivityManager.RunningAppProcessInfo> runningAppProcesses = activityManager.getRunningAppProcesses();
            Map<Integer, String> pidMap = new TreeMap<>();
            for (ActivityManager.RunningAppProcessInfo runningAppProcessInfo : runningAppProcesses) {
                if(runningAppProcessInfo.processName.equals("fi.dallatra.rahtiape")) {
                    pidMap.put(runningAppProcessInfo.pid, runningAppProcessInfo.processName);
                }
            }
            for(int key : pidMap.keySet()) {
                int pids[] = new int[1];
                pids[0] = key;
                Debug.MemoryInfo[] memoryInfoArray = activityManager.getProcessMemoryInfo(pids);
                for(Debug.MemoryInfo pidMemoryInfo: memoryInfoArray) {
                    log.info(String.format("** MEMINFO in pid %d [%s] **",pids[0],pidMap.get(pids[0])) );
                    log.info(" pidMemoryInfo.getTotalPrivateDirty(): " + pidMemoryInfo.getTotalPrivateDirty());
                    log.info(" pidMemoryInfo.getTotalPss(): " + pidMemoryInfo.getTotalPss());
                    log.info(" pidMemoryInfo.getTotalSharedDirty(): " + pidMemoryInfo.getTotalSharedDirty());
                }
            }
        }

        if (location == null) {
            log.info("Location null!");
            return;
        }


        currentLocation = location;
        // Recorded on the elapsed-realtime clock so the satellite status check can compare it with
        // the current time.
        lastFixMillis = SystemClock.elapsedRealtime();
        hasGPSFix = true;
        calculate(location);
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {

    }

    @Override
    public void onProviderEnabled(String provider) {

    }

    @Override
    public void onProviderDisabled(String provider) {
        // Losing the provider clears the fix at once instead of waiting for the timeout in
        // onGpsStatusChanged.
        hasGPSFix = false;
        log.info(provider + " provider disabled!");
    }

    @Override
    public void onGpsStatusChanged(int event) {
        switch (event) {
            case GpsStatus.GPS_EVENT_FIRST_FIX:
                hasGPSFix = true;
                break;
            // A satellite update counts as a fix only if a location arrived under 3000 ms ago:
            // 2500 ms keeps the fix, 3200 ms drops it. Before any anchor exists the flag is left
            // unchanged.
            case GpsStatus.GPS_EVENT_SATELLITE_STATUS:
                if (prevLocation != null)
                    hasGPSFix = (SystemClock.elapsedRealtime() - lastFixMillis) < 3000;
                break;
            case GpsStatus.GPS_EVENT_STOPPED:
                hasGPSFix = false;
                break;
        }

    }

    /**
     * Works with lastLocationMillis, the time the anchor was last moved, to reject implausible
     * jumps. With no anchor, the first location becomes it and gives a distance of 0.
     */
    public void calculate(Location newLocation) {

        if (prevLocation == null) {
            log.debug("prevLocation was null, setting current location");
            prevLocation = newLocation;
            lastLocationMillis = SystemClock.elapsedRealtime();
        }

        double prevLatRad = Math.toRadians(prevLocation.getLatitude());
        double prevLonRad = Math.toRadians(prevLocation.getLongitude());

        double latRad = Math.toRadians(newLocation.getLatitude());
        double lonRad = Math.toRadians(newLocation.getLongitude());

        // great-circle distance in km (spherical law of cosines)
        double distance = 6371 * Math.acos(
                Math.cos(prevLatRad) * Math.cos(latRad) * Math.cos(lonRad - prevLonRad)
                        + (Math.sin(prevLatRad) * Math.sin(latRad)));

        // Rounding can push the acos argument just above 1 for nearly equal points, giving NaN;
        // that counts as no movement.
        if (Double.isNaN(distance) || Double.isInfinite(distance))
            distance = 0;

        latitude = (float) newLocation.getLatitude();
        longitude = (float) newLocation.getLongitude();
        bearing = newLocation.getBearing();

        // Steps under 20 m leave the anchor in place, so small movements add up until the position
        // is 20 m from it.
        if (distance >= MIN_DISTANCE_BETWEEN_CALCULATIONS / 1000.0f) {
            double dist = distance * 1000;
            double time = (SystemClock.elapsedRealtime() - lastLocationMillis);
            // Metres over seconds since the anchor was last moved. For example, 30 m after 2000 ms
            // gives 15 m/s and is added as 0.03 km, while 50 m after 1000 ms gives 50 m/s and is
            // rejected.
            double speed = dist / (time / 1000);

            if (speed > 36.11) { //130 km/h in m/s
                log.debug("location jump, not adding distance. Speed if location was true: " + speed * 3.6 + " km/h");
                log.debug("location prev/current: " + prevLocation.getLatitude() + "," + prevLocation.getLongitude() + " / " + newLocation.getLatitude() + "," + newLocation.getLongitude());
            } else {
                totalDistance += (float) distance;
                nonProfitDistance += (float) distance;
            }

            // The anchor moves even when a jump is rejected, so the next step is measured from the
            // new position.
            prevLocation = newLocation;
            lastLocationMillis = SystemClock.elapsedRealtime();
        }
        // Location speed is in m/s; multiplying by 3.6 gives km/h, the unit the timer thresholds
        // use.
        currentSpeed = (newLocation.getSpeed() * 3.6f);
        locAccuracy = newLocation.getAccuracy();

        for (Listener info : listener) {
            info.update(getApplicationContext());
        }
    }

    /**
     * Sends the current position, speed and total distance inside the app through
     * LocalBroadcastManager, under ACTION_LOCATION_BROADCAST with the EXTRA_ keys.
     */
    private void sendBroadcastMessage() {
        Intent intent = new Intent(ACTION_LOCATION_BROADCAST);            // set the action of the intent
        intent.putExtra(EXTRA_LATITUDE, latitude);        // insert latitude in intent
        intent.putExtra(EXTRA_LONGITUDE, longitude);      // insert longitude in intent
        intent.putExtra(EXTRA_SPEED, currentSpeed);
        intent.putExtra(EXTRA_DISTANCE, totalDistance);
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }


    /**
     * Callbacks for screens that read the static fields: update follows every calculate, and
     * updateNoFix runs once per timer tick while there is no fix.
     */
    public interface Listener {
        void update(Context context);
        void updateNoFix(Context context);
    }


}
