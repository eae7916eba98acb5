// Stand-in for the AMap search SDK's com.amap.api.services.geocoder.RegeocodeAddress (no served
// version fits): the address found for a point.
package com.amap.api.services.geocoder;

public class RegeocodeAddress {
	private String formatAddress;

	RegeocodeAddress(String formatAddress) {
		this.formatAddress = formatAddress;
	}

	public String getFormatAddress() {
		return formatAddress;
	}
}
