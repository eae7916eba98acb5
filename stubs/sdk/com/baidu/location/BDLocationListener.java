// Stand-in for the Baidu location SDK's com.baidu.location.BDLocationListener (not served by any
// public registry): receives the fixes a LocationClient reports.
package com.baidu.location;

public interface BDLocationListener {
	void onReceiveLocation(BDLocation location);
}
