/* Plain stand-in for the client of a Nominatim reverse-geocoding server, which no registry serves and no server
 * here answers: GeoFilter only constructs it. */
package eu.bitm.NominatimReverseGeocoding;

public class NominatimReverseGeocodingJAPI {
}
