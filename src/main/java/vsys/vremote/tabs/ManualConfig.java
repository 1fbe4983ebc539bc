/*
 * Collects a name, phone, IP, domain and connection mode from a form, checks that the name and IP
 * are not empty, and hands the values to an AsyncTask. The task sends a fixed command to the IP.
 * On a reply starting with "ER OK:" it stores a new device record that includes the second
 * comma-separated field of that reply. The outcome code set in the background then decides, back
 * on the UI thread, whether to open VLCSelection as a fresh task or show an unauthorized or
 * failure alert.
 */
package vsys.vremote.tabs;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;

import vsys.vremote.R;
import vsys.vremote.VLCSelection;
import vsys.vremote.VLCSetup;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;

public class ManualConfig extends Fragment {

    EditText etname, etphone, etip, etdomain;
    Spinner spmode;
    Button btnnext;
    /**
     * Held by the fragment so the task can create it in onPreExecute and dismiss it in
     * onPostExecute.
     */
    ProgressDialog pDialog;
    remote db;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_manual_config, container, false);
        db = new remote(getActivity());
        etname = (EditText)v.findViewById(R.id.etname);
        etphone = (EditText)v.findViewById(R.id.etphone);
        etip = (EditText)v.findViewById(R.id.etip);
        etdomain = (EditText)v.findViewById(R.id.etdomain);
        spmode = (Spinner)v.findViewById(R.id.spmode);
        btnnext = (Button)v.findViewById(R.id.btnnext);
        // Assumes the host activity is VLCSetup, since any other host fails this cast; the IP
        // field starts filled with the IP it reports.
        VLCSetup activity = (VLCSetup)getActivity();
        etip.setText(activity.getIp());
        btnnext.setOnClickListener(view -> {
            String name = etname.getText().toString();
            String phone = etphone.getText().toString();
            String ip = etip.getText().toString();
            String domain = etdomain.getText().toString();
            int mode = spmode.getSelectedItemPosition();

            // Only emptiness is checked, so a name or IP made only of spaces passes; phone and
            // domain may be left empty.
            if(name.length()<1){
                Common.TOAST(getActivity(),getResources().getString(R.string.m_config_invalid_name));
                return;
            }

            if(ip.length()<1){
                Common.TOAST(getActivity(),getResources().getString(R.string.m_config_invalid_ip));
                return;
            }

            // Argument order is fixed: doInBackground reads name, phone, ip, domain and the
            // spinner position as text at indexes 0 to 4.
            new saveVLC().execute(name, phone, ip, domain, String.valueOf(mode));

        });

        setupModeData();

        return v;
    }

    /**
     * Spinner positions become the stored mode: 0 auto, 1 LAN, 2 internet, and 3 SMS, which is
     * present only when a SIM is detected.
     */
    private void setupModeData() {
        ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(getActivity(),
                android.R.layout.simple_list_item_1);
        dataAdapter.add(getResources().getString(R.string.mode_auto));
        dataAdapter.add(getResources().getString(R.string.mode_lan));
        dataAdapter.add(getResources().getString(R.string.mode_internet));
        if (Common.isSimExists(getActivity()))
            dataAdapter.add(getResources().getString(R.string.mode_sms));

        // attaching data adapter to spinner
        spmode.setAdapter(dataAdapter);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Consumes every menu item without acting on it.
        return true;
    }

    class saveVLC extends AsyncTask<String, String, String> {

        /**
         * Stays 0 when an exception is thrown; 1 means saved, 2 any other reply, 3 a reply
         * containing UNAUTHORIZE. onPostExecute treats 0 and 2 alike, as a failure.
         */
        int resCode=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getResources().getString(R.string.m_config_save_vlc_async_mss));
            pDialog.setIndeterminate(false);
            // Cancelling only closes the dialog; the task keeps running and onPostExecute still
            // runs.
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try{
                db.Open();
                String res = Common.sendCommand(args[2],":A23",5000);
                if(res.startsWith("ER OK:")){
                    // For a reply such as "ER OK:x,abc", sub[1] is "abc"; a reply with no comma
                    // throws here, so nothing is saved and resCode stays 0.
                    String sub[] = res.split(",");
                    db.newVLC(args[0],args[1],args[2],args[3],args[4],sub[1],"","","");
                    resCode=1;
                }else if(res.contains("UNAUTHORIZE")){
                    resCode=3;
                }else{
                    resCode=2;
                }
            }catch (Exception e){
                Common.log("1w", e.toString());
            } finally {
                // Runs even when Open or sendCommand throws, so every run closes the database.
                db.Close();
            }

            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            // The dialog can be cancelled and the screen left before the device answers.
            if(!isAdded()) return;
            if(resCode==1){
                Intent intent = new Intent(getActivity(), VLCSelection.class);
                // NEW_TASK with CLEAR_TASK clears the current task, so VLCSelection becomes its
                // root and Back does not return to this setup screen.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                ManualConfig.this.startActivity(intent);
                Common.TOAST(getActivity(),getResources().getString(R.string.m_config_save_ok));
            }else if(resCode==3){
                Common.showAlert(getActivity(), getResources().getString(R.string.unauthorized_msg));
            }else{
                Common.showAlert(getActivity(), getResources().getString(R.string.m_config_save_fail));
            }

        }
    }

}
