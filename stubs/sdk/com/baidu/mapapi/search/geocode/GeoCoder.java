// Stand-in for the Baidu map SDK's com.baidu.mapapi.search.geocode.GeoCoder (not served by any
// public registry): the app only declares a field of this type.
package com.baidu.mapapi.search.geocode;

public class GeoCoder {
}
