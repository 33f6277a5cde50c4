// Stand-in for com.amap.api.services.geocoder.GeocodeResult (AMap search SDK, not served here):
// the answer to an address-to-position search, which the app never asks for; the listener's
// onGeocodeSearched names it.
package com.amap.api.services.geocoder;

public class GeocodeResult {
}
