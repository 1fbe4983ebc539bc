/*
 * Edits one stored controller record. The record arrives as a string list in the launching intent,
 * and its fields fill five text boxes. The save button validates them and writes name, phone, IP,
 * domain and key back through remote.updateVLCInfo under the record's id. A second button asks the
 * device at the typed IP for its key and puts the reply into the key box. Both click handlers run
 * only after onCreate has returned, so the view fields they read are already assigned even though
 * the lookups come after the listener setup.
 */
package vsys.vremote;

import android.os.Bundle;
import android.os.StrictMode;
import android.view.MenuItem;
import android.widget.EditText;
import android.widget.ImageView;

import miveren.fabs.HFab;
import miveren.hlibs.android.activity.HActivity;

import java.util.ArrayList;

import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.model.vlc_model;

public class VLCSettings extends HActivity {
    EditText etname,etphone, etip, etdomain, etkey;
    HFab fabSave;
    ImageView imgreloadkey;
    remote db = new remote(this);
    vlc_model v_model;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_vlcsettings);
        // permitAll lifts every StrictMode thread check, so the sendCommand call in the key
        // button's handler can block the main thread without being flagged.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
        Bundle extras = getIntent().getExtras();
        if (extras != null)
        {
            // The list is read by position: entries 0 to 9 go to the vlc_model constructor in that
            // order, so the sender must supply at least ten.
            ArrayList<String> vlc = extras.getStringArrayList("vlc");
            v_model = new vlc_model(vlc.get(0),vlc.get(1),vlc.get(2),vlc.get(3),vlc.get(4),vlc.get(5),vlc.get(6),vlc.get(7),vlc.get(8),vlc.get(9));
        }
        fabSave = (HFab)findViewById(R.id.fabAdd);
        final VLCSettings settings = this;
        fabSave.setOnClickListener(v -> {
            String name = etname.getText().toString();
            String phone = etphone.getText().toString();
            String ip = etip.getText().toString();
            String domain = etdomain.getText().toString();
            String key = etkey.getText().toString();
            // Only the name is required. IP and domain may be left empty, but a non-empty value
            // must pass its validator, and any space rejects it. Phone and key are saved
            // unchecked.
            if(name.equals(""))
            {
                Common.TOAST(settings, getResources().getString(R.string.invalid_name));
            }
            else if((! ip.equals("") && ! Common.validateIp(ip)) || ip.contains(" "))
            {
                Common.TOAST(settings,getResources().getString(R.string.invalid_ip));
            }
            else if((! domain.equals("") && ! Common.validateDomain(domain)) || domain.contains(" "))
            {
                Common.TOAST(settings,getResources().getString(R.string.invalid_domain));
            }
            else
            {
                // On success the activity closes. On failure the error is only logged and the
                // screen stays open for another try. Either way the finally block closes the
                // database.
                try
                {
                    db.Open();
                    db.updateVLCInfo(v_model.getId(), name, phone, ip, domain, key);
                    Common.TOAST(settings, getResources().getString(R.string.save_vlc_info_ok));
                    finish();
                }
                catch (Exception ex)
                {
                    Common.log("update vlc",ex.toString());
                }
                finally
                {
                    db.Close();
                }
            }
        });
        etname = (EditText)findViewById(R.id.etname);
        etphone = (EditText)findViewById(R.id.etphone);
        etip = (EditText)findViewById(R.id.etip);
        etdomain = (EditText)findViewById(R.id.etdomain);
        etkey = (EditText)findViewById(R.id.etkey);
        etname.setText(v_model.getName());
        etphone.setText(v_model.getPhone());
        etip.setText(v_model.getIp());
        etdomain.setText(v_model.getDomain());
        etkey.setText(v_model.getKey());
        imgreloadkey = (ImageView)findViewById(R.id.imgreloadkey);
        imgreloadkey.setOnClickListener(v -> {
            try
            {
                // Uses the IP currently typed in the box, not the saved one, with a 2000 ms
                // timeout.
                String result = Common.sendCommand(etip.getText().toString(),
                        ":A23", 2000);
                if(result.startsWith("ER OK:"))
                {
                    String[] arr_result = result.split(",");
                    etkey.setText(arr_result[1]);
                    Common.TOAST(settings,getResources().getString(R.string.get_key_ok));
                }
                else if(result.contains("UNAUTHORIZE"))
                {
                    Common.showAlert(settings,getResources().getString(R.string.unauthorized_msg));
                }
                else
                {
                    Common.TOAST(settings,getResources().getString(R.string.get_key_fail));
                }
            }
            catch (Exception ex)
            {
                Common.log("reload key", ex.toString());
                Common.TOAST(settings,getResources().getString(R.string.get_key_fail));
            }
        });
    }
    @Override
    public void onBackPressed()
    {
        super.onBackPressed();
        finish();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        int id = item.getItemId();
        // The settings menu item is consumed with no action; every other item goes to the
        // superclass.
        if (id == R.id.action_settings)
        {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
