// Stand-in for the AMap search SDK's com.amap.api.services.geocoder.RegeocodeQuery (no served
// version fits): a reverse geocoding query for a point.
package com.amap.api.services.geocoder;

import com.amap.api.services.core.LatLonPoint;

public class RegeocodeQuery {
	LatLonPoint point;

	public RegeocodeQuery(LatLonPoint point, float radius, String latLonType) {
		this.point = point;
	}
}
