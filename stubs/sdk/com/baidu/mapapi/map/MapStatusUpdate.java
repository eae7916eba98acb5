// Stand-in for the Baidu map SDK's com.baidu.mapapi.map.MapStatusUpdate (not served by any public
// registry): a map status change, here only a zoom level.
package com.baidu.mapapi.map;

public class MapStatusUpdate {
	float zoom;

	MapStatusUpdate(float zoom) {
		this.zoom = zoom;
	}
}
