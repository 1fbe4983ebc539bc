/*
 * Adds a device in one tap, using the IP that the hosting VLCSetup activity reports when the
 * button is pressed. An AsyncTask sends the same fixed command as the manual form. When the reply
 * starts with "ER OK:", it stores a record with a generated name, empty phone and domain, and mode
 * "1". It then opens VLCSelection as a fresh task or shows an unauthorized or failure alert.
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
import android.widget.Button;

import miveren.fabs.HFab;

import vsys.vremote.R;
import vsys.vremote.VLCSelection;
import vsys.vremote.VLCSetup;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;

public class QuickConfig extends Fragment {

    HFab fabNext;
    Button btnnext;
    ProgressDialog pDialog;
    remote db;

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_quick_config, container, false);
        db = new remote(getActivity());
        VLCSetup activity = (VLCSetup)getActivity();
        btnnext = (Button)v.findViewById(R.id.btnnext);
        // getIp is read when the button is pressed, not when the view is built, and becomes
        // args[0].
        btnnext.setOnClickListener(view -> new saveVLC().execute(activity.getIp()));

        return v;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        return true;
    }

    class saveVLC extends AsyncTask<String, String, String> {
        /**
         * Stays 0 if an exception is thrown, which onPostExecute reports as a failure just like
         * code 2.
         */
        int resCode=0;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(getActivity());
            pDialog.setMessage(getResources().getString(R.string.m_config_save_vlc_async_mss));
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(true);
            pDialog.show();
        }

        @Override
        protected String doInBackground(String... args) {
            try{
                db.Open();
                String res = Common.sendCommand(args[0],":A23",5000);
                if(res.startsWith("ER OK:")){
                    String sub[] = res.split(",");
                    // Mode "1" is the value the manual form stores for its second spinner entry;
                    // the widget receiver sends straight to the IP for it.
                    db.newVLC(Common.randomNameWithDate(),"",args[0],"","1",sub[1],"","","");
                    resCode=1;
                }else if(res.contains("UNAUTHORIZE")){
                    resCode=3;
                }else{
                    resCode=2;
                }
            }catch (Exception e){
                Common.log("1w", e.toString());
            } finally {
                // Closes the database even after a failed send.
                db.Close();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            pDialog.dismiss();
            if(resCode==1){
                Intent intent = new Intent(getActivity(), VLCSelection.class);
                // Clearing the task makes VLCSelection its root, so Back does not lead back to
                // setup.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                QuickConfig.this.startActivity(intent);
                Common.TOAST(getActivity(),getResources().getString(R.string.m_config_save_ok));
            }else if(resCode==3){
                Common.showAlert(getActivity(), getResources().getString(R.string.unauthorized_msg));
            }else{
                Common.showAlert(getActivity(), getResources().getString(R.string.m_config_save_fail));
            }
        }
    }
}
