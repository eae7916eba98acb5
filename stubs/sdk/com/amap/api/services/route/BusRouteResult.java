// Stand-in for the AMap search SDK's com.amap.api.services.route.BusRouteResult (no served version
// fits): never produced here; named by RouteSearch.OnRouteSearchListener.
package com.amap.api.services.route;

public class BusRouteResult {
}
