/*
 * Turns coordinates or free text into Google Maps search links and ACTION_VIEW intents, and
 * reverse-geocodes a Location through an HTTP geocode endpoint using the instance's API key. Every
 * geocode method builds the same query from GEOCODE_URL, latitude, longitude and key, takes the
 * first entry of the response's results array, and reads its formatted_address or
 * address_components. From the components it builds a "woeid" string of the form
 * city,province/country, which the static WOEID helpers split back apart. Methods taking an A
 * callback receive the body through Net.getString's callback; the others use the overload that
 * returns the body and return their value directly.
 */
package miveren.hlibs.android.location;

import android.content.Intent;
import android.location.Location;
import android.net.Uri;

import miveren.hlibs.java.A;
import miveren.hlibs.java.JSON;
import miveren.hlibs.java.Net;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * ************* MAP UTILS *************
 */
public class Maps {
    /**
     * Read from the hlibs.geocode.url system property once, when the class loads, and defaults to
     * the Google geocode JSON endpoint. Being public and non-final, assigning it changes the
     * endpoint for every later request.
     */
    public static String GEOCODE_URL = System.getProperty("hlibs.geocode.url", "https://maps.googleapis.com/maps/api/geocode/json");
    /**
     * Used only by the one-argument getFormatedAddress; it is null when the instance was built
     * with Maps(String).
     */
    private final Location location;
    private final String apiKey;

    public static String getShareGoogleMapLink(String longitude, String latitude, String plain) {
        if (!longitude.equals("") && !latitude.equals(""))
            return String.format("https://www.google.com/maps/search/%s,%s", latitude, longitude);
        return String.format("https://www.google.com/maps/search/%s", plain);
    }

    /**
     * Always uses the coordinates, even empty ones, with latitude first.
     */
    public static String getShareGoogleMapLink(String longitude, String latitude) {
        return String.format("https://www.google.com/maps/search/%s,%s", latitude, longitude);
    }

    public static String getShareGoogleMapLink(String plain) {
        return getShareGoogleMapLink("", "", plain);
    }

    /**
     * These wrap the matching link in an ACTION_VIEW intent, so a map app or browser can open it.
     */
    public static Intent getMapIntent(String longitude, String latitude, String plain) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getShareGoogleMapLink(longitude, latitude, plain)));
    }

    public static Intent getMapIntent(String longitude, String latitude) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getShareGoogleMapLink(longitude, latitude)));
    }

    public static Intent getMapIntent(String plain) {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(getShareGoogleMapLink(plain)));
    }


    /**
     * Follows the same rule as the link builder: non-empty coordinates give
     * geo:latitude,longitude, otherwise geo:0,0?q= with plain as the query.
     */
    public static Intent getShareGeoIntent(String longitude, String latitude, String plain) {
        if (!longitude.equals("") && !latitude.equals(""))
            return new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:%s,%s", latitude, longitude)));

        return new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("geo:0,0?q=%s", plain)));
    }

    public static Intent getShareGeoIntent(String plain) {
        return getShareGeoIntent("", "", plain);
    }

    public Maps(Location location, String apiKey) {
        this.location = location;
        this.apiKey = apiKey;
    }

    public Maps(String apiKey) {
        this(null, apiKey);
    }

    /**
     * Geocodes the location given to the constructor, so an instance built without one always
     * yields "".
     */
    public void getFormatedAddress(final A<String> callback) {
        this.getFormatedAddress(this.location, callback);
    }

    /**
     * A null location yields "" at once, and an empty results array (or a failed request) "".
     */
    public void getFormatedAddress(final Location location, final A<String> callback) {
        if (location == null) {
            if (callback != null) {
                callback.a("");
            }
            return;
        }
        // The query is GEOCODE_URL?latlng=latitude,longitude&key=apiKey, and only the first
        // result's formatted_address is passed on.
        Net.getString(GEOCODE_URL + "?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=" + apiKey, null, result -> {
            JSONArray ja = JSON.getJA(JSON.getJO(result), "results");
            if (ja.length() > 0) {
                String address = JSON.getString(JSON.getJO_A(ja, 0), "formatted_address");
                if (callback != null)
                    callback.a(address);
            } else if (callback != null)
                callback.a("");
        });
    }

    /**
     * Takes a woeid as built below, such as "Q1,HCM/VN", and returns the second comma field before
     * the slash, "HCM". With no comma before the slash it returns everything before the slash;
     * with no slash it returns the input unchanged.
     */
    public static String getAddressCityFromWOEID(String woeid) {
        if (woeid.contains("/")) {
            String addressVietNamPart = woeid.split("/")[0];
            if (addressVietNamPart.contains(",")) {
                return addressVietNamPart.split(",", -1)[1];
            } else
                return addressVietNamPart;
        } else
            return woeid;
    }

    /**
     * For "Q1,HCM/VN" this returns the first comma field, "Q1", with the same no-comma and
     * no-slash fallbacks as above.
     */
    public static String getProFromWOEID(String woeid) {
        if (woeid.contains("/")) {
            String addressVietNamPart = woeid.split("/")[0];
            if (addressVietNamPart.contains(",")) {
                return addressVietNamPart.split(",")[0];
            } else
                return addressVietNamPart;
        } else
            return woeid;
    }

    /**
     * Drops the "/country" tail, so "Q1,HCM/VN" gives "Q1,HCM".
     */
    public static String getNoCountryFromWOEID(String woeid) {
        if (woeid.contains("/")) {
            return woeid.split("/")[0];
        } else
            return woeid;
    }

    /**
     * An inner class, so it can only be created through a Maps instance. woeodAddress holds the
     * city,province/country string and fullAddress the street-level text or formatted address.
     */
    public class WOEIDAddress {
        public String woeodAddress;
        public String fullAddress;

        public WOEIDAddress(String woeidAddress, String fullAddress) {
            this.woeodAddress = woeidAddress;
            this.fullAddress = fullAddress;
        }
    }

    /**
     * A null location returns without calling the callback, unlike getFormatedAddress. An empty
     * results array gives null, and the callback is called with no null check, so it must be
     * non-null.
     */
    public void getSimpleWOEID(final Location location, final A<WOEIDAddress> callback) {
        if (location == null)
            return;
        Net.getString(GEOCODE_URL + "?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=" + apiKey, null, result -> {
            JSONArray ja = JSON.getJA(JSON.getJO(result), "results");
            if (ja.length() > 0) {
                ja = JSON.getJA(JSON.getJO_A(ja, 0), "address_components");
                // Every part starts empty, so a component type missing from the response simply
                // drops out of both built strings.
                String strFullFormattedAddress = "";
                String strCountry = "";
                String strProvince = "";
                String strCity = "";
                String strLocalityName = "";
                String strSubLevel1 = "";
                String strLocality = "";
                String strStreetLocality = "";
                String strStreet = "";
                String strNoStreet = "";

                // Each types array is matched on its JSON text, e.g. ["locality","political"], so
                // contains is a substring test; "locality" and "premise" are quoted to avoid
                // matching "sublocality" and "subpremise". When several components match a test,
                // the last one in the array sets that field.
                for (int i = 0; i < ja.length(); i++) {
                    JSONObject jo = JSON.getJO(ja, i);
                    JSONArray typesArray = JSON.getJA(jo, "types");
                    String addressTypes = typesArray.toString();
                    if(addressTypes.contains("administrative_area_level_2")) { // district code
                        strCity = JSON.getString(jo, "long_name");
                    }

                    if (addressTypes.contains("street_number")) {
                        strNoStreet = JSON.getString(jo, "long_name");
                    }

                    // premise and street_number fill the same slot, so whichever of those
                    // components comes last supplies the house number.
                    if (addressTypes.contains("\"premise\"")) {
                        strNoStreet = JSON.getString(jo, "long_name");
                    }

                    if (addressTypes.contains("route")) {
                        strStreet = JSON.getString(jo, "long_name");
                        // "Unnamed Road" is turned into "" so it never appears in the built
                        // address.
                        if("Unnamed Road".equals(strStreet))
                            strStreet = "";
                    }

                    // Checked after route, so within one component a sublocality_level_4 name
                    // replaces the route name.
                    if(addressTypes.contains("sublocality_level_4")) {
                        strStreet = JSON.getString(jo, "long_name");
                    }

                    if(addressTypes.contains("sublocality_level_4")) {
                        strStreetLocality = JSON.getString(jo, "long_name");
                    }

                    if(addressTypes.contains("sublocality_level_4")) {
                        strLocality = JSON.getString(jo, "long_name");
                    }

                    if(addressTypes.contains("sublocality_level_1")) {
                        strSubLevel1 = JSON.getString(jo, "long_name");
                    }

                    if (addressTypes.contains("administrative_area_level_1")) {
                        strProvince = JSON.getString(jo, "long_name");
                    }

                    if(addressTypes.contains("\"locality\"")) {
                        strLocalityName = JSON.getString(jo, "long_name");
                    }

                    if (addressTypes.contains("country")) {
                        strCountry = JSON.getString(jo, "long_name");

                    }
                }

                // fall back to the locality when no province is given
                if("".equals(strProvince))
                    strProvince = strLocalityName;

                // A city takes the first field ahead of sublevel 1. City "Q1", province "HCM" and
                // country "VN" give "Q1,HCM/VN"; with no city but sublevel 1 "S", the result is
                // "S,HCM/VN"; with neither, it is "HCM/VN".
                final String strWoeid = (!"".equals(strCity) ? strCity + "," : "".equals(strSubLevel1) ? "" : strSubLevel1 + ",") + strProvince + "/" + strCountry;

                // Number "12", street "Main", sublevel 1 "S" gives "12, Main, S". With an empty
                // sublevel 1 the trailing ", " is dropped.
                strFullFormattedAddress = (("".equals(strNoStreet) ? "" : strNoStreet + ", ")
                        + ("".equals(strStreet) ? "" : strStreet + ", ")
                        + ("".equals(strStreetLocality) ? "" : strStreetLocality + ", ")
                        + ("".equals(strLocality) ? "" : strLocality + ", ")
                        + strSubLevel1).replaceAll(", $", "");
                WOEIDAddress woeidAddress = new WOEIDAddress(strWoeid, strFullFormattedAddress);
                // Built only from the first result's components; its formatted_address is not used
                // here.
                callback.a(woeidAddress);
            } else
                callback.a(null);
        });
    }
    /**
     * Synchronous twin of the callback version, with the same parsing. The location is
     * dereferenced with no null check, and an empty results array returns null.
     */
    public WOEIDAddress getSimpleWOEID(final Location location) {
        JSONArray ja = JSON.getJA(JSON.getJO(Net.getString(GEOCODE_URL + "?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=" + apiKey, null)), "results");

        if (ja.length() > 0) {
            ja = JSON.getJA(JSON.getJO_A(ja, 0), "address_components");
            String strFullFormattedAddress = "";
            String strCountry = "";
            String strProvince = "";
            String strCity = "";
            String strLocalityName = "";
            String strSubLevel1 = "";
            String strLocality = "";
            String strStreetLocality = "";
            String strStreet = "";
            String strNoStreet = "";

            // Same substring matching and last-match-wins order as the callback version above.
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = JSON.getJO(ja, i);
                JSONArray typesArray = JSON.getJA(jo, "types");
                String addressTypes = typesArray.toString();
                if(addressTypes.contains("administrative_area_level_2")) { // district code
                    strCity = JSON.getString(jo, "long_name");
                }

                if (addressTypes.contains("street_number")) {
                    strNoStreet = JSON.getString(jo, "long_name");
                }

                if (addressTypes.contains("\"premise\"")) {
                    strNoStreet = JSON.getString(jo, "long_name");
                }

                if (addressTypes.contains("route")) {
                    strStreet = JSON.getString(jo, "long_name");
                    if("Unnamed Road".equals(strStreet))
                        strStreet = "";
                }

                if(addressTypes.contains("sublocality_level_4")) {
                    strStreet = JSON.getString(jo, "long_name");
                }

                if(addressTypes.contains("sublocality_level_4")) {
                    strStreetLocality = JSON.getString(jo, "long_name");
                }

                if(addressTypes.contains("sublocality_level_4")) {
                    strLocality = JSON.getString(jo, "long_name");
                }

                if(addressTypes.contains("sublocality_level_1")) {
                    strSubLevel1 = JSON.getString(jo, "long_name");
                }

                if (addressTypes.contains("administrative_area_level_1")) {
                    strProvince = JSON.getString(jo, "long_name");
                }

                if(addressTypes.contains("\"locality\"")) {
                    strLocalityName = JSON.getString(jo, "long_name");
                }

                if (addressTypes.contains("country")) {
                    strCountry = JSON.getString(jo, "long_name");

                }
            }

            // fall back to the locality when no province is given
            if("".equals(strProvince))
                strProvince = strLocalityName;
            final String strWoeid = (!"".equals(strCity) ? strCity + "," : "".equals(strSubLevel1) ? "" : strSubLevel1 + ",") + strProvince + "/" + strCountry;

            strFullFormattedAddress = (("".equals(strNoStreet) ? "" : strNoStreet + ", ")
                    + ("".equals(strStreet) ? "" : strStreet + ", ")
                    + ("".equals(strStreetLocality) ? "" : strStreetLocality + ", ")
                    + ("".equals(strLocality) ? "" : strLocality + ", ")
                    + strSubLevel1).replaceAll(", $", "");
            return new WOEIDAddress(strWoeid, strFullFormattedAddress);
        } else
            return null;
    }

    /**
     * A lighter parse: the first result's formatted_address plus a woeid built only from level-2,
     * level-1 and country components, with no sublocality or locality fallback. A missing level-2
     * component gives "HCM/VN", a missing level-1 component gives "Q1,/VN", and no results gives
     * null.
     */
    public WOEIDAddress getFullWOEID(final Location location) {
        JSONArray jaResult = JSON.getJA(JSON.getJO(Net.getString(GEOCODE_URL + "?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=" + apiKey, null)), "results");

        String strFormatedAddress = "";
        if (jaResult.length() > 0) {
            // Taken before the component scan so the returned object carries the service's own
            // full address text.
            strFormatedAddress = JSON.getString(JSON.getJO_A(jaResult, 0), "formatted_address");
        }

        if (jaResult.length() > 0) {
            final JSONArray ja = JSON.getJA(JSON.getJO_A(jaResult, 0), "address_components");
            String wCity = "";
            String wProvince = "";
            String wCountry = "";
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = JSON.getJO(ja, i);
                JSONArray typesArray = JSON.getJA(jo, "types");
                String addressTypes = typesArray.toString();
                if(addressTypes.contains("administrative_area_level_2"))
                    wCity = JSON.getString(jo, "long_name");
                if(addressTypes.contains("administrative_area_level_1"))
                    wProvince = JSON.getString(jo, "long_name");
                if(addressTypes.contains("country"))
                    wCountry = JSON.getString(jo, "long_name");
            }
            // The city and its comma are omitted together, so the string never starts with a lone
            // comma.
            final String woeid = ("".equals(wCity) ? "" : wCity + ",") + wProvince + "/" + wCountry;

            return new WOEIDAddress(woeid, strFormatedAddress);
        } else
            return null;
    }

    /**
     * Builds the same woeid as getFullWOEID without the formatted address, but returns "" rather
     * than null when there are no results.
     */
    public String getFullWOEIDAddress(final Location location) {
        JSONArray jaResult = JSON.getJA(JSON.getJO(Net.getString(GEOCODE_URL + "?latlng=" + location.getLatitude() + "," + location.getLongitude() + "&key=" + apiKey, null)), "results");

        if (jaResult.length() > 0) {
            final JSONArray ja = JSON.getJA(JSON.getJO_A(jaResult, 0), "address_components");
            String wCity = "";
            String wProvince = "";
            String wCountry = "";
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = JSON.getJO(ja, i);
                JSONArray typesArray = JSON.getJA(jo, "types");
                String addressTypes = typesArray.toString();
                if(addressTypes.contains("administrative_area_level_2"))
                    wCity = JSON.getString(jo, "long_name");
                if(addressTypes.contains("administrative_area_level_1"))
                    wProvince = JSON.getString(jo, "long_name");
                if(addressTypes.contains("country"))
                    wCountry = JSON.getString(jo, "long_name");
            }
            // For components "Q1", "HCM" and "VN" this returns "Q1,HCM/VN", which the static WOEID
            // helpers above can split again.
            return ("".equals(wCity) ? "" : wCity + ",") + wProvince + "/" + wCountry;
        } else
            return "";
    }
}
