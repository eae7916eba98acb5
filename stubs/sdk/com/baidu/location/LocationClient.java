// Stand-in for the Baidu location SDK's com.baidu.location.LocationClient (not served by any public
// registry). It acts as the device: start() reads the device's last known fix from
// android.location.LocationManager (GPS, then network provider), looks up its address and city
// with android.location.Geocoder where one is known (else null), and reports it to every
// registered listener on the main thread; with a scan span of 1000 ms or more it reads again after
// each span until stop().
package com.baidu.location;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class LocationClient {
	private Context context;
	private List<BDLocationListener> listeners = new ArrayList<BDLocationListener>();
	private LocationClientOption option = new LocationClientOption();
	private Handler handler = new Handler(Looper.getMainLooper());
	private volatile boolean started;

	public LocationClient(Context context) {
		this.context = context.getApplicationContext();
	}

	public void registerLocationListener(BDLocationListener listener) {
		listeners.add(listener);
	}

	public void setLocOption(LocationClientOption option) {
		this.option = option;
	}

	public void start() {
		if (started) {
			return;
		}
		started = true;
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				while (started) {
					scan();
					if (option.scanSpan < 1000) {
						break;
					}
					try {
						Thread.sleep(option.scanSpan);
					} catch (InterruptedException e) {
						break;
					}
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	public void stop() {
		started = false;
	}

	private void scan() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		Location fix = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (fix == null) {
			fix = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
		if (fix == null) {
			return;
		}
		String addr = null;
		String city = null;
		try {
			List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(fix.getLatitude(),
					fix.getLongitude(), 1);
			if (list != null && !list.isEmpty()) {
				Address a = list.get(0);
				if (a.getMaxAddressLineIndex() >= 0) {
					addr = a.getAddressLine(0);
				}
				city = a.getLocality();
			}
		} catch (Exception e) {
			// no geocoder: the fix comes without address
		}
		final BDLocation location = new BDLocation(fix.getLatitude(), fix.getLongitude(), addr, city);
		handler.post(new Runnable() {
			@Override
			public void run() {
				if (!started) {
					return;
				}
				for (BDLocationListener l : new ArrayList<BDLocationListener>(listeners)) {
					l.onReceiveLocation(location);
				}
			}
		});
	}
}
