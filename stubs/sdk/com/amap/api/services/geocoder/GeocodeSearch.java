// Stand-in for the AMap search SDK's com.amap.api.services.geocoder.GeocodeSearch (no served
// version fits). Reverse geocoding answers from android.location.Geocoder on the main thread: code
// 1000 (AMap's success) with the address found, or 1900 (AMap's "unknown error") when none is
// known.
package com.amap.api.services.geocoder;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.Handler;
import android.os.Looper;

import java.util.List;
import java.util.Locale;

public class GeocodeSearch {
	public static final String AMAP = "autonavi";
	private Context context;
	private OnGeocodeSearchListener listener;

	public GeocodeSearch(Context context) {
		this.context = context.getApplicationContext();
	}

	public void setOnGeocodeSearchListener(OnGeocodeSearchListener listener) {
		this.listener = listener;
	}

	public void getFromLocationAsyn(final RegeocodeQuery query) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				String address = null;
				try {
					List<Address> list = new Geocoder(context, Locale.getDefault()).getFromLocation(
							query.point.getLatitude(), query.point.getLongitude(), 1);
					if (list != null && !list.isEmpty() && list.get(0).getMaxAddressLineIndex() >= 0) {
						address = list.get(0).getAddressLine(0);
					}
				} catch (Exception e) {
					// no geocoder: no address is known
				}
				final RegeocodeResult result = address == null ? null
						: new RegeocodeResult(new RegeocodeAddress(address));
				new Handler(Looper.getMainLooper()).post(new Runnable() {
					@Override
					public void run() {
						listener.onRegeocodeSearched(result, result == null ? 1900 : 1000);
					}
				});
			}
		}).start();
	}

	public interface OnGeocodeSearchListener {
		void onRegeocodeSearched(RegeocodeResult result, int rCode);

		void onGeocodeSearched(GeocodeResult result, int rCode);
	}
}
