// Stand-in for the AMap search SDK's com.amap.api.services.route.DriveRouteResult (no served
// version fits): the driving paths found between a start and a target.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class DriveRouteResult {
	private LatLonPoint startPos;
	private LatLonPoint targetPos;
	private List<DrivePath> paths;

	DriveRouteResult(LatLonPoint startPos, LatLonPoint targetPos, List<DrivePath> paths) {
		this.startPos = startPos;
		this.targetPos = targetPos;
		this.paths = paths;
	}

	public List<DrivePath> getPaths() {
		return paths;
	}

	public LatLonPoint getStartPos() {
		return startPos;
	}

	public LatLonPoint getTargetPos() {
		return targetPos;
	}
}
