/*
 * Full-screen picker that returns either the address of the device's current location or a saved
 * custom location. onCreate wires the current-location button through updateLocationManager and
 * builds the saved list through updateListData from the "custom_locations" entry in ShareStorage.
 * A current-location tap starts a LocationServices tracker, stores the fix in mLastLocation and
 * calls startIntentService, which asks FetchAddressIntentService for an address through a
 * ResultReceiver. onActivityResult re-checks the location providers after any child activity
 * returns and reloads the list after the add-location dialog.
 */
package miveren.hlibs.android.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.provider.Settings;
import android.support.design.widget.Snackbar;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.widget.Button;
import android.widget.TextView;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.services.FetchAddressIntentService;
import miveren.hlibs.android.location.LocationServices;
import miveren.hlibs.android.touch.Swipeable;
import miveren.hlibs.java.JSON;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Location picker dialog. Pick current or custom location to get address
 */

public class LocationPickerDialog extends FullScreenDialog {
    public static final int DEF_LOC_PICKER = 989;

    /**
     * The fix from the tracker, sent as the location extra to the address service.
     */
    private Location mLastLocation;
    private LocationServices tracker;
    /**
     * Reset to false on each tap. When it is true, the receiver drops exactly one result and
     * clears it.
     */
    private boolean iscancelrequest;
    private ProgressDialog progress;
    private Button buttonUpdateLoc;
    private RecyclerView recyclerView;
    /**
     * Stays null until a load finds at least one saved location. Whether it is null decides
     * between building and refreshing in updateListData.
     */
    private Swipeable<JSONObject> locationData;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_location_picker_dialog);
        setTitle(getString(R.string.hn_select_location));
        buttonUpdateLoc = (Button) findViewById(R.id.hnlibs_btnGetlocation);
        recyclerView = (RecyclerView) findViewById(R.id.hn_recyleview_listsave_location);
        recyclerView.setLayoutManager(new LinearLayoutManager(LocationPickerDialog.this));
        LocationPickerDialog dialog = LocationPickerDialog.this;
        // Request code 295 makes onActivityResult reload the saved list when the add dialog
        // returns.
        findViewById(R.id.hnlibs_btnAddMoreLocation).setOnClickListener(a -> dialog.startActivityForResult(new Intent(dialog, AddCustomLocationDialog.class), 295));
        // Both calls need the button and the RecyclerView assigned above.
        updateLocationManager();
        updateListData();
    }

    void updateLocationManager() {
        LocationManager locationManager = (LocationManager)
                getSystemService(Context.LOCATION_SERVICE);
        // Either provider counts, so the button offers the current location when only the network
        // provider is on.
        boolean gps_enabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                || locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
        if (!gps_enabled) {
            buttonUpdateLoc.setText(R.string.hnlibs_tap_open_gps);
            buttonUpdateLoc.setCompoundDrawablesWithIntrinsicBounds(0,
                    0, 0, R.drawable.hnlibs_ic_add_location);
            LocationPickerDialog dialog = LocationPickerDialog.this;
            buttonUpdateLoc.setOnClickListener((view) -> {
                // Opens the system location settings. On return, onActivityResult calls
                // updateLocationManager again, which re-checks the providers and rebinds this
                // button.
                dialog.startActivityForResult(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS), 1);
            });
        } else {
            buttonUpdateLoc.setText(R.string.hnlibs_use_current_location);
            buttonUpdateLoc.setCompoundDrawablesWithIntrinsicBounds(0,
                    0, 0, R.drawable.hnlibs_ic_my_location);
            LocationPickerDialog dialog = LocationPickerDialog.this;
            buttonUpdateLoc.setOnClickListener((view) -> {
                // ProgressDialog.show already displays the indeterminate dialog. The receiver
                // dismisses it.
                dialog.progress = ProgressDialog.show(dialog, dialog.getString(R.string.hn_loading), dialog.getString(R.string.hn_get_loc), true);
                dialog.progress.show();
                dialog.iscancelrequest = false;
                // The tracker may call back several times (fix, stopUpdate, timeout): only the
                // first one starts the lookup.
                boolean[] asked = {false};
                // The tracker is kept in a field so the receiver can stop its updates once an
                // address arrives.
                dialog.tracker = new LocationServices(dialog, false, location -> {
                    if (asked[0]) return;
                    asked[0] = true;
                    dialog.mLastLocation = location;
                    dialog.startIntentService();
                });
            });
        }

    }

    void updateListData() {
        List<JSONObject> mData = new ArrayList<>();
        ShareStorage mStore = new ShareStorage(this);
        // The stored object maps each label to an object that holds address, latitude and
        // longitude. The code uses it without a null check.
        JSONObject json = mStore.loadRef("custom_locations");
        if (locationData == null) {
            // An empty store returns early and leaves locationData null, so the next call takes
            // this branch again.
            if (json.length() <= 0) {
                return;
            }
            for (int i = 0; i < json.names().length(); i++) {
                try {
                    String key = json.names().get(i).toString();
                    JSONObject dt = json.getJSONObject(key);
                    // Copies the key into the entry so the row binder and the swipe handler can
                    // read the label.
                    dt.put("label", key);
                    mData.add(dt);
                } catch (JSONException e) {
                    // skip malformed entries
                }
            }
            LocationPickerDialog dialog = LocationPickerDialog.this;
            // A tapped row returns its address, label, longitude and latitude, all as strings.
            locationData = new Swipeable<>(this, mData, R.layout.hn_item_location_view, (holder, data, pos) -> {
                JSONObject lc = data.get(pos);
                holder.itemView.setOnClickListener(a -> {
                    Intent m = new Intent();
                    m.putExtra("address", JSON.getString(lc, "address"));
                    m.putExtra("label", JSON.getString(lc, "label"));
                    m.putExtra("longitude", JSON.getString(lc, "longitude"));
                    m.putExtra("latitude", JSON.getString(lc, "latitude"));
                    dialog.setResult(RESULT_OK, m);
                    dialog.finish();
                });
                ((TextView) holder.itemView.findViewById(R.id.textViewLabel)).setText(JSON.getString(lc, "label"));
                ((TextView) holder.itemView.findViewById(R.id.textViewAddress)).setText(JSON.getString(lc, "address"));
            }, removed -> {
                // Swiping a row away deletes its label from the stored object as it is now and
                // saves it at once.
                JSONObject stored = mStore.loadRef("custom_locations");
                // Removes by the swiped entry's label. A label that is not stored leaves the
                // object unchanged.
                stored.remove(JSON.getString(removed, "label"));
                mStore.saveRef("custom_locations", stored);
            });
            locationData.setSwipeable(recyclerView);
        } else {
            // Refills the adapter's list in place so the same adapter stays attached. The names()
            // check covers an empty store, where JSONObject.names returns null.
            locationData.data.clear();
            for (int i = 0; json.names() != null && i < json.names().length(); i++) {
                try {
                    String key = json.names().get(i).toString();
                    JSONObject dt = json.getJSONObject(key);
                    dt.put("label", key);
                    locationData.data.add(dt);
                } catch (JSONException e) {
                    // skip malformed entries
                }
            }
            locationData.notifyDataSetChanged();
        }
    }

    protected void startIntentService() {
        // The Handler binds to the calling thread's looper, so onReceiveResult runs on that
        // thread.
        ResultReceiver mResultReceiver = new ResultReceiver(new Handler()) {
            @Override
            protected void onReceiveResult(int resultCode, Bundle resultData) {
                if (iscancelrequest) {
                    iscancelrequest = false;
                    return;
                }

                // The service must put a non-null string here. An empty string means no address
                // was found.
                String mAddressOutput = resultData.getString("miveren.hnlibs.services.RESULT_DATA_KEY");
                // Stops the tracker and hides the progress dialog before the outcome is handled,
                // on failure as well as success.
                tracker.stopUpdate();
                progress.dismiss();
                if (mAddressOutput.equals("")) {
                    Snackbar.make(buttonUpdateLoc, R.string.hnlib_unable_get_loc, Snackbar.LENGTH_LONG).show();
                } else {
                    // This result carries only "address", unlike a saved-location row, which also
                    // returns label and coordinates.
                    Intent m = new Intent();
                    m.putExtra("address", mAddressOutput);
                    setResult(RESULT_OK, m);
                    finish();

                }
            }
        };
        // These extra keys must match the ones FetchAddressIntentService reads.
        Intent mIntent = new Intent(this, FetchAddressIntentService.class);
        mIntent.putExtra("miveren.hnlibs.services.RECEIVER", mResultReceiver);
        mIntent.putExtra("miveren.hnlibs.services.LOCATION_DATA_EXTRA", mLastLocation);
        startService(mIntent);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // resultCode is not checked. Every return re-evaluates the providers, which covers a
        // change the user made in the settings opened with request code 1.
        updateLocationManager();
        if (requestCode == 295) {
            updateListData();
        }
    }
}
