// Stand-in for the AMap search SDK's com.amap.api.services.geocoder.GeocodeResult (no served
// version fits): never produced here; named by GeocodeSearch.OnGeocodeSearchListener.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
