package miveren.hlibs.android.dialog;

import android.location.Address;
import android.location.Geocoder;
import android.os.Bundle;
import android.widget.EditText;

import miveren.hlibs.R;
import miveren.hlibs.android.helper.ShareStorage;
import miveren.hlibs.android.helper.Ui;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Adds a labelled address to the "custom_locations" store read by LocationPickerDialog. The
 * coordinates come from the typed latitude/longitude, else from the Geocoder.
 */
public class AddCustomLocationDialog extends FixedDialog {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.hn_add_location_hdialogs);
        setTitle(R.string.hn_add_location);
        findViewById(R.id.hn_btn_location_cancel).setOnClickListener(v -> finish());
        findViewById(R.id.hn_btn_location_save).setOnClickListener(v -> save());
    }

    private String text(int id) {
        return ((EditText) findViewById(id)).getText().toString().trim();
    }

    void save() {
        String address = text(R.id.hn_edt_location_address);
        String label = text(R.id.hn_edt_location_label);
        String latitude = text(R.id.hn_edt_location_latitude);
        String longitude = text(R.id.hn_edt_location_longitude);
        if (address.equals("")) {
            Ui.showToast(this, R.string.hn_location_need_address);
            return;
        }
        if (label.equals("")) {
            label = address;
        }
        if (latitude.equals("") || longitude.equals("")) {
            try {
                List<Address> found = new Geocoder(this).getFromLocationName(address, 1);
                latitude = String.valueOf(found.get(0).getLatitude());
                longitude = String.valueOf(found.get(0).getLongitude());
            } catch (Exception e) {
                Ui.showToast(this, R.string.hn_location_not_found);
                return;
            }
        }
        ShareStorage mStore = new ShareStorage(this);
        JSONObject json = mStore.loadRef("custom_locations");
        try {
            JSONObject lc = new JSONObject();
            lc.put("address", address);
            lc.put("latitude", latitude);
            lc.put("longitude", longitude);
            json.put(label, lc);
        } catch (JSONException e) {
            return;
        }
        mStore.saveRef("custom_locations", json);
        setResult(RESULT_OK);
        finish();
    }
}
