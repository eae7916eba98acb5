// Stand-in for the AMap search SDK's com.amap.api.services.route.DrivePath (no served version
// fits): one driving path, its steps and its length in metres.
package com.amap.api.services.route;

import java.util.List;

public class DrivePath {
	private List<DriveStep> steps;
	private float distance;

	DrivePath(List<DriveStep> steps, float distance) {
		this.steps = steps;
		this.distance = distance;
	}

	public List<DriveStep> getSteps() {
		return steps;
	}

	public float getDistance() {
		return distance;
	}
}
