// Plain stand-in for the Baidu location SDK's client. The real SDK locates through Baidu's
// location services, which can't run here; this one takes Android's last known fix
// (LocationManager) and its address (Geocoder).
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class LocationClient {
    private final Context m_context;
    private final Handler m_handler = new Handler(Looper.getMainLooper());
    private final List<BDLocationListener> m_listListener = new CopyOnWriteArrayList<>();
    private LocationClientOption m_option;
    private volatile boolean m_bIsStarted;

    public LocationClient(Context context) {
        m_context = context.getApplicationContext();
    }

    public void registerLocationListener(BDLocationListener listener) {
        m_listListener.add(listener);
    }

    public void setLocOption(LocationClientOption option) {
        m_option = option;
    }

    /**
     * Only sets the flag, whereas Baidu's start() launches locating and, with a scan span, keeps
     * reporting; here nothing is located until requestLocation().
     */
    public void start() {
        m_bIsStarted = true;
    }

    public void stop() {
        m_bIsStarted = false;
    }

    /**
     * Locates off the main thread and delivers the result to the listeners on the main thread.
     * Does nothing unless started; nothing is delivered without a fix or after stop().
     */
    public void requestLocation() {
        if (!m_bIsStarted) {
            return;
        }
        new Thread(new Runnable() {
            @Override
            public void run() {
                final BDLocation location = locate();
                // With no cached fix the listeners hear nothing, while Baidu's SDK still calls
                // back, with the location type giving the error.
                if (location == null) {
                    return;
                }
                m_handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!m_bIsStarted) {
                            return;
                        }
                        for (BDLocationListener listener : m_listListener) {
                            listener.onReceiveLocation(location);
                        }
                    }
                });
            }
        }, "LocationClient").start();
    }

    // 最近一次定位(GPS 优先，其次网络)及其地址
    private BDLocation locate() {
        LocationManager locationManager = (LocationManager) m_context.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return null;
        }
        // Only cached fixes are read and no update is requested, so a device that has never
        // located gets no result.
        Location location = getLastKnown(locationManager, LocationManager.GPS_PROVIDER);
        if (location == null) {
            location = getLastKnown(locationManager, LocationManager.NETWORK_PROVIDER);
        }
        if (location == null) {
            return null;
        }
        return new BDLocation(location.getLatitude(), location.getLongitude(),
                getAddress(location.getLatitude(), location.getLongitude()));
    }

    private static Location getLastKnown(LocationManager locationManager, String strProvider) {
        try {
            return locationManager.getLastKnownLocation(strProvider);
        } catch (SecurityException e) {
            // No location permission for this provider.
            return null;
        }
    }

    // The first address's lines joined with ", "; null when there is none.
    private String getAddress(double dLatitude, double dLongitude) {
        try {
            List<Address> listAddress = new Geocoder(m_context, Locale.getDefault()).getFromLocation(dLatitude, dLongitude, 1);
            if (listAddress == null || listAddress.isEmpty()) {
                return null;
            }
            Address address = listAddress.get(0);
            StringBuilder sb = new StringBuilder();
            for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(address.getAddressLine(i));
            }
            return sb.toString();
        } catch (IOException | IllegalArgumentException e) {
            return null;
        }
    }
}
