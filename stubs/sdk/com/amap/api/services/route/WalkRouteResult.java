// Stand-in for the AMap search SDK's com.amap.api.services.route.WalkRouteResult (no served
// version fits): never produced here; named by RouteSearch.OnRouteSearchListener.
package com.amap.api.services.route;

public class WalkRouteResult {
}
