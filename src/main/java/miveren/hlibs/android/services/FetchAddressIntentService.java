package miveren.hlibs.android.services;

import android.app.IntentService;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.os.Bundle;
import android.os.ResultReceiver;

import java.util.List;
import java.util.Locale;

/**
 * Looks up the address of a Location with the Geocoder and sends it to a ResultReceiver; "" when
 * none is found.
 */
public class FetchAddressIntentService extends IntentService {
    public static final int SUCCESS_RESULT = 0;
    public static final int FAILURE_RESULT = 1;
    public static final String RECEIVER = "miveren.hnlibs.services.RECEIVER";
    public static final String LOCATION_DATA_EXTRA = "miveren.hnlibs.services.LOCATION_DATA_EXTRA";
    public static final String RESULT_DATA_KEY = "miveren.hnlibs.services.RESULT_DATA_KEY";

    public FetchAddressIntentService() {
        super("FetchAddressIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        ResultReceiver receiver = intent.getParcelableExtra(RECEIVER);
        Location location = intent.getParcelableExtra(LOCATION_DATA_EXTRA);
        String address = "";
        if (location != null) {
            try {
                List<Address> addresses = new Geocoder(this, Locale.getDefault())
                        .getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                if (addresses != null && addresses.size() > 0) {
                    Address a = addresses.get(0);
                    for (int i = 0; i <= a.getMaxAddressLineIndex(); i++) {
                        address += (i > 0 ? ", " : "") + a.getAddressLine(i);
                    }
                }
            } catch (Exception e) {
                // no network or invalid coordinates: reply ""
            }
        }
        Bundle bundle = new Bundle();
        bundle.putString(RESULT_DATA_KEY, address);
        receiver.send(address.equals("") ? FAILURE_RESULT : SUCCESS_RESULT, bundle);
    }
}
