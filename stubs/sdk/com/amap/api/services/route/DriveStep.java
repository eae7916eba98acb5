// Stand-in for the AMap search SDK's com.amap.api.services.route.DriveStep (no served version
// fits): one step of a driving path, as map2d's DrivingRouteOverlay reads it.
package com.amap.api.services.route;

import com.amap.api.services.core.LatLonPoint;

import java.util.List;

public class DriveStep {
	private List<LatLonPoint> polyline;
	private String action;
	private String instruction;
	private String road;

	DriveStep(List<LatLonPoint> polyline, String action, String instruction, String road) {
		this.polyline = polyline;
		this.action = action;
		this.instruction = instruction;
		this.road = road;
	}

	public List<LatLonPoint> getPolyline() {
		return polyline;
	}

	public String getAction() {
		return action;
	}

	public String getInstruction() {
		return instruction;
	}

	public String getRoad() {
		return road;
	}
}
