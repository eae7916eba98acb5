// Stand-in for the AMap search SDK's com.amap.api.services.route.RouteSearch (no served version
// fits). A driving route query is answered on the main thread with code 1000 (AMap's success) and
// one path: a straight segment from start to target with its real distance in metres.
package com.amap.api.services.route;

import android.content.Context;
import android.location.Location;
import android.os.Handler;
import android.os.Looper;

import com.amap.api.services.core.LatLonPoint;

import java.util.ArrayList;
import java.util.List;

public class RouteSearch {
	private OnRouteSearchListener listener;

	public RouteSearch(Context context) {
	}

	public void setRouteSearchListener(OnRouteSearchListener listener) {
		this.listener = listener;
	}

	public void calculateDriveRouteAsyn(DriveRouteQuery query) {
		LatLonPoint start = query.fromAndTo.from;
		LatLonPoint end = query.fromAndTo.to;
		float[] results = new float[1];
		Location.distanceBetween(start.getLatitude(), start.getLongitude(), end.getLatitude(), end.getLongitude(),
				results);
		List<LatLonPoint> polyline = new ArrayList<LatLonPoint>();
		polyline.add(start);
		polyline.add(end);
		List<DriveStep> steps = new ArrayList<DriveStep>();
		steps.add(new DriveStep(polyline, "直行", "沿直线行驶" + Math.round(results[0]) + "米", ""));
		List<DrivePath> paths = new ArrayList<DrivePath>();
		paths.add(new DrivePath(steps));
		final DriveRouteResult result = new DriveRouteResult(start, end, paths);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.onDriveRouteSearched(result, 1000);
				}
			}
		});
	}

	public interface OnRouteSearchListener {
		void onBusRouteSearched(BusRouteResult result, int errorCode);

		void onDriveRouteSearched(DriveRouteResult result, int errorCode);

		void onWalkRouteSearched(WalkRouteResult result, int errorCode);
	}

	public static class FromAndTo {
		LatLonPoint from;
		LatLonPoint to;

		public FromAndTo(LatLonPoint from, LatLonPoint to) {
			this.from = from;
			this.to = to;
		}
	}

	public static class DriveRouteQuery {
		FromAndTo fromAndTo;

		/**
		 * Mode, waypoints, avoid polygons and avoided road are ignored in this stub, whereas
		 * AMap's route search plans the route with them.
		 */
		public DriveRouteQuery(FromAndTo fromAndTo, int mode, List<LatLonPoint> passedByPoints,
				List<List<LatLonPoint>> avoidpolygons, String avoidRoad) {
			this.fromAndTo = fromAndTo;
		}
	}
}
