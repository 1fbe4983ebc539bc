/*
 * Drives the location picker, the add-custom-location dialog and the in-app login dialog as real
 * activities and checks the results they return. A shadow replaces Geocoder for the whole class,
 * so the picker's address text and the coordinates of a saved place are known in advance.
 * Robolectric records started services without running them, so the current-location test hands
 * the picker's service intent to FetchAddressIntentService itself and then waits for the picker to
 * finish. Custom places persist through ShareStorage, which the removal test reads back.
 */
package miveren.hlibs.android.dialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.webkit.WebView;
import android.widget.EditText;

import java.util.Collections;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.touch.Swipeable;
import miveren.hlibs.android.services.FetchAddressIntentService;
import miveren.openid.SignInPage;

/** Location picker (current location and custom list) and the in-app Facebook login dialog. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = LocationPickerTest.FixedGeocoder.class)
public class LocationPickerTest {

    /** Stand-in geocoder: every lookup answers one fixed address. */
    @Implements(Geocoder.class)
    public static class FixedGeocoder {
        /**
         * A new Address for each call. Its two lines appear joined as "1 Test Street, Hanoi" in
         * the picker's result, and its coordinates become a saved place's latitude and longitude.
         */
        static Address address() {
            Address a = new Address(Locale.US);
            a.setAddressLine(0, "1 Test Street");
            a.setAddressLine(1, "Hanoi");
            a.setLatitude(21.0285);
            a.setLongitude(105.8542);
            return a;
        }

        /**
         * Replaces the reverse lookup; the coordinates and maxResults are ignored and one address
         * is always returned.
         */
        @Implementation
        protected List<Address> getFromLocation(double latitude, double longitude, int maxResults) {
            return Collections.singletonList(address());
        }

        /**
         * Replaces the name lookup the same way, so any place typed in gets these coordinates.
         */
        @Implementation
        protected List<Address> getFromLocationName(String locationName, int maxResults) {
            return Collections.singletonList(address());
        }
    }

    /**
     * Polls up to 100 times at 50 ms, about 5 seconds, draining the main looper each round,
     * because the address reaches the picker asynchronously. It stops early once the activity is
     * finishing and does not fail on timeout; the caller's assertions do.
     */
    private static void idleUntil(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100 && !activity.isFinishing(); i++) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    @Test
    public void currentLocationReturnsAddress() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Granting both location permissions and enabling GPS lets the picker ask for a fix
        // without a prompt or a disabled-provider path.
        shadowOf(app).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION);
        LocationManager lm = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
        shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);

        LocationPickerDialog picker = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
        // The button starts listening for a location; the simulated fix below is delivered through
        // the shadow LocationManager.
        picker.findViewById(R.id.hnlibs_btnGetlocation).performClick();
        Location fix = new Location(LocationManager.GPS_PROVIDER);
        fix.setLatitude(21.0285);
        fix.setLongitude(105.8542);
        shadowOf(lm).simulateLocation(fix);
        shadowOf(Looper.getMainLooper()).idle();

        // The picker answers the fix by starting FetchAddressIntentService with the location as an
        // extra, and the latitude must carry over to within 1e-6.
        Intent lookup = shadowOf(picker).getNextStartedService();
        assertEquals(FetchAddressIntentService.class.getName(), lookup.getComponent().getClassName());
        assertEquals(21.0285, ((Location) lookup.getParcelableExtra(FetchAddressIntentService.LOCATION_DATA_EXTRA)).getLatitude(), 1e-6);
        // Runs the service on this intent; its reply must lead the picker to set RESULT_OK with
        // the address lines joined by ", " and finish.
        Robolectric.buildService(FetchAddressIntentService.class, lookup).create().startCommand(0, 1);
        idleUntil(picker);

        assertTrue(picker.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(picker).getResultCode());
        assertEquals("1 Test Street, Hanoi", shadowOf(picker).getResultIntent().getStringExtra("address"));
    }

    @Test
    public void addedLocationIsListed() throws Exception {
        // Adds a place directly, without a picker waiting for the result.
        AddCustomLocationDialog add = Robolectric.buildActivity(AddCustomLocationDialog.class).setup().get();
        ((EditText) add.findViewById(R.id.hn_edt_location_label)).setText("Home");
        ((EditText) add.findViewById(R.id.hn_edt_location_address)).setText("1 Test Street");
        // Saving finishes with RESULT_OK and stores the place: a picker opened afterwards lists it
        // without being told.
        add.findViewById(R.id.hn_btn_location_save).performClick();
        assertTrue(add.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(add).getResultCode());

        // The new picker loads the stored places: one entry, a JSONObject holding the label, the
        // address text, and the coordinates from the name lookup as strings.
        LocationPickerDialog picker = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
        RecyclerView list = picker.findViewById(R.id.hn_recyleview_listsave_location);
        assertEquals(1, list.getAdapter().getItemCount());
        JSONObject entry = (JSONObject) ((miveren.hlibs.android.touch.Swipeable<?>) list.getAdapter()).data.get(0);
        assertEquals("Home", entry.getString("label"));
        assertEquals("1 Test Street", entry.getString("address"));
        assertEquals("21.0285", entry.getString("latitude"));
        assertEquals("105.8542", entry.getString("longitude"));
    }

    @Test
    public void swipingAPlaceKeepsThePlacesAddedSinceThePickerOpened() throws Exception {
        // Each round presses add, takes the request the picker started for a result, runs
        // AddCustomLocationDialog on that intent, and passes its result back through
        // receiveResult, as the system would.
        LocationPickerDialog picker = Robolectric.buildActivity(LocationPickerDialog.class).setup().get();
        for (String label : new String[]{"Home", "Office"}) {
            picker.findViewById(R.id.hnlibs_btnAddMoreLocation).performClick();
            ShadowActivity.IntentForResult req = shadowOf(picker).getNextStartedActivityForResult();
            AddCustomLocationDialog add = Robolectric.buildActivity(AddCustomLocationDialog.class, req.intent).setup().get();
            ((EditText) add.findViewById(R.id.hn_edt_location_label)).setText(label);
            ((EditText) add.findViewById(R.id.hn_edt_location_address)).setText("1 Test Street");
            add.findViewById(R.id.hn_btn_location_save).performClick();
            shadowOf(picker).receiveResult(req.intent, shadowOf(add).getResultCode(), shadowOf(add).getResultIntent());
        }
        RecyclerView list = picker.findViewById(R.id.hn_recyleview_listsave_location);
        Swipeable<?> rows = (Swipeable<?>) list.getAdapter();
        assertEquals(2, rows.getItemCount());
        // The position of "Home" is looked up, since the list order is not assumed.
        rows.remove(((JSONObject) rows.data.get(0)).getString("label").equals("Home") ? 0 : 1);
        // The stored object under "custom_locations" must keep only "Office", keyed by label.
        // Removal therefore writes back the list as it is now, including places added after the
        // picker opened.
        JSONObject stored = new ShareStorage(picker).loadRef("custom_locations");
        assertEquals(1, stored.length());
        assertTrue(stored.has("Office"));
    }

    @Test
    public void facebookLoginShowsUrlAndReturnsIt() throws Exception {
        // The page's URL goes in under "fb_login_url"; the WebView must load exactly it, and the
        // close button returns it under "url" with RESULT_OK. The page is stopped in finally.
        SignInPage page = new SignInPage(0);
        try {
            Intent start = new Intent(RuntimeEnvironment.getApplication(), DialogFacebookLogin.class);
            start.putExtra("fb_login_url", page.url());
            DialogFacebookLogin login = Robolectric.buildActivity(DialogFacebookLogin.class, start).setup().get();
            WebView web = login.findViewById(R.id.hn_webview_fb);
            assertEquals(page.url(), shadowOf(web).getLastLoadedUrl());

            login.findViewById(R.id.hn_btn_fb_close).performClick();
            assertTrue(login.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
            assertEquals(page.url(), shadowOf(login).getResultIntent().getStringExtra("url"));
        } finally {
            page.stop();
        }
    }
}
