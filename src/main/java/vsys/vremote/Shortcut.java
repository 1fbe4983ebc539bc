/*
 * Runs a saved action for one device: it looks up the device record and the item's stored program
 * text, then either sends a single command or runs a multi-step program, and reports the result.
 * onCreate reads the "vid" and "key" extras, loads v_model and pdata from the database, and starts
 * runCustomProgram for keys starting with "P" or control for any other key. Each task picks its
 * route from the first model's mode: the IP with a ":" prefix, the domain with an "@key:" prefix,
 * or an SMS to the stored phone. A program step starting with "I" pauses the run and opens
 * thresholdAdjustment. Saving there goes through doSetThreshold, which resumes the remaining steps
 * on success. The dialogs and cPos live in activity fields that the dialog code and the tasks'
 * UI-thread callbacks share.
 */
package vsys.vremote;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.SmsManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import miveren.hlibs.android.activity.HActivity;

import java.util.ArrayList;

import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.model.vlc_model;

public class Shortcut extends HActivity {
    /**
     * Opened and closed around each use, in onCreate and in control.doInBackground, rather than
     * held open for the activity's life.
     */
    remote db = new remote(this);
    /**
     * Records for vid; every task reads only element 0, so all of them depend on the lookup
     * returning at least one record.
     */
    ArrayList<vlc_model> v_model;
    ProgressDialog pDialog;
    ProgressDialog controlDialog;
    AlertDialog thr_dialog;
    String vid,key,pdata;
    /**
     * Comparison direction shown by btncompare: 0 selects dr[0] and maps to the "u" suffix, 1
     * selects dr[1] and maps to "d".
     */
    int cPos = 0;
    int[] dr = {
            R.drawable.up,
            R.drawable.down
    };
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_shortcut);

        // Without extras, vid and key stay null.
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            vid = extras.getString("vid");
            key = extras.getString("key");
        }
        // The finally closes db even when a lookup throws; the exception is only logged, leaving
        // v_model or pdata as far as they got.
        try{
            db.Open();
            v_model = db.getVLCById(vid);
            pdata = db.getVLCItemData(vid,key);

            // With no record, the alert's OK button finishes the activity, but the dispatch below
            // still runs first.
            if(v_model.size() < 1){
                showAlert(this,getString(R.string.unknown_io_easy_device));
            }
        }catch (Exception e){
            Common.log("shortcut",e.toString());
        }finally {
            db.Close();
        }

        // "P" keys name a stored program, run step by step from pdata; any other key is sent as
        // one command whose reply updates the item status.
        if(key.startsWith("P")){
            new runCustomProgram().execute(pdata);
        }else {
            new control().execute(key);
        }

    }

    /**
     * The only button finishes the activity, so every path that ends in this alert closes the
     * screen once the user confirms.
     */
    public void showAlert(Context context, String msg){
        final AlertDialog.Builder builder = new AlertDialog.Builder(context);
        LayoutInflater inflater = LayoutInflater.from(context);
        final View dialogView = inflater.inflate(R.layout.alert_dialog, null);
        TextView tvmessage = (TextView) dialogView.findViewById(R.id.tvmessage);
        tvmessage.setText(msg);
        builder.setView(dialogView);
        builder.setNegativeButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                finish();
            }
        });
        builder.show();
    }

    /**
     * No sent or delivery intents are passed, so nothing reports whether the text actually went
     * out.
     */
    public static void sendSMS(String phoneNumber, String message)
    {
        SmsManager sms = SmsManager.getDefault();
        sms.sendTextMessage(phoneNumber, null, message, null, null);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {

        getMenuInflater().inflate(R.menu.menu_shortcut, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        // The settings item is consumed with no further action.
        if (id == R.id.action_settings) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Called from runCustomProgram.onPostExecute with the threshold it just read. A value such as
     * "25u" sets cPos 0 and shows "25"; "30d" sets cPos 1 and shows "30". An empty device_name
     * falls back to the default title.
     */
    private void thresholdAdjustment(String device_name, final String key, final String pos, String value, final String pdata){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle((device_name.equals(""))? getString(R.string.fab_action_threshold_title):device_name);
        View dialogView = getLayoutInflater().inflate(R.layout.threshold_adjustment_dialog, null);
        final ImageButton btncompare = (ImageButton) dialogView.findViewById(R.id.btncompare);
        final EditText etvalue = (EditText) dialogView.findViewById(R.id.etvalue);
        try{
            if(value.endsWith("u")){
                cPos = 0;
                btncompare.setImageDrawable(getResources().getDrawable( dr[cPos] ));
            }else {
                cPos = 1;
                btncompare.setImageDrawable(getResources().getDrawable( dr[cPos] ));
            }
            // Strips every "u" and "d" from the value, not only the suffix.
            etvalue.setText(value.replace("u","").replace("d",""));
        }catch (Exception e){
            e.printStackTrace();
        }

        btncompare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // toggle between "up" and "down" comparison
                if(cPos == 0) {cPos = 1;
                    btncompare.setImageDrawable(getResources().getDrawable( dr[cPos] ));
                }
                else {
                    cPos = 0;
                    btncompare.setImageDrawable(getResources().getDrawable( dr[cPos] ));
                }
            }
        });

        builder.setView(dialogView);
        // Both buttons get empty listeners here and real ones after show(), because getButton
        // returns null before the dialog is shown. Replacing the button's view listener also stops
        // the automatic dismiss, so an invalid entry keeps the dialog open.
        builder.setNegativeButton(getResources().getString(R.string.threshold_adjustment_dialog_btn_save), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });

        builder.setPositiveButton(getResources().getString(R.string.threshold_adjustment_dialog_btn_continue), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {

            }
        });
        thr_dialog = builder.create();
        thr_dialog.show();
        // Save accepts 1 to 3 characters. For example, "120" with the down icon starts
        // doSetThreshold(pos, "120", "d", key, pdata). Any other length only shows a toast.
        thr_dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String sCPos = (cPos == 0) ? "u":"d";
                String sValue = etvalue.getText().toString();
                if(sValue.length() > 0 && sValue.length() < 4){
                    new doSetThreshold().execute(pos,sValue,sCPos,key,pdata);
                    thr_dialog.cancel();
                }else {
                    Common.TOAST(Shortcut.this, getResources().getString(R.string.invalid_threshold));
                }

            }
        });
        // Continue skips saving and runs the steps that followed the threshold step.
        thr_dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                thr_dialog.cancel();
                Log.d("pdata",pdata);
                new runCustomProgram().execute(pdata);
            }
        });
    }

    /**
     * The argument order is pos, value, direction, item key, remaining program. The reply is kept
     * in res, and onPostExecute branches on it.
     */
    class doSetThreshold extends AsyncTask<String, String, String> {
        private String res = "";
        /**
         * Shadows the activity's pdata, so the steps to resume come only from args[4].
         */
        private String pdata = "";
        /**
         * Before starting background thread
         * Show Progress Dialog
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            pDialog = new ProgressDialog(Shortcut.this);
            pDialog.setMessage("Saving...");
            pDialog.setIndeterminate(false);
            pDialog.setCancelable(false);
            pDialog.show();
        }

        protected String doInBackground(String... args) {
            try {
                pdata = args[4];
                // Mode "0" tries the IP, then the domain, and otherwise gives "modenotsupport".
                // Mode "1" uses only the IP, "2" only the domain. Any other mode is unsupported.
                // Example: args ("2","120","d","I3",…) over the IP send ":A24I3%22THR2=120d%22"
                // with a 5000 ms timeout.
                if(v_model.get(0).getMode().equals("0")){
                    if(Common.portIsOpen(v_model.get(0).getIp())){
                        res = Common.sendCommand(v_model.get(0).getIp(),":A24" + args[3]+ "%22THR" + args[0] + "=" + args[1] + args[2]+"%22",5000);
                    }else {
                        if(Common.portIsOpen(v_model.get(0).getDomain())){
                            res = Common.sendCommand(v_model.get(0).getDomain(),"@" + v_model.get(0).getKey() + ":A24" + args[3] + "%22THR" + args[0] + "=" + args[1]+args[2] +"%22",5000);
                        }else {
                            res = "modenotsupport";
                        }
                    }
                }else if(v_model.get(0).getMode().equals("1")){
                    res = Common.sendCommand(v_model.get(0).getIp(),":A24" + args[3]+ "%22THR" + args[0] + "=" + args[1] + args[2]+"%22",5000);
                }else if(v_model.get(0).getMode().equals("2")){
                    res = Common.sendCommand(v_model.get(0).getDomain(),"@" + v_model.get(0).getKey() + ":A24" + args[3] + "%22THR" + args[0] + "=" + args[1]+args[2] +"%22",5000);
                }
                else{
                    res = "modenotsupport";
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return null;
        }


        protected void onPostExecute(String result) {
            pDialog.dismiss();
            // On failure, thr_dialog is shown again so the user can retry. An exception in
            // doInBackground leaves res as "", which also lands in the failure branch.
            try{    if(res.startsWith("CST OK:")){
                Common.TOAST(Shortcut.this,getResources().getString(R.string.set_threshold_ok));
                thr_dialog.cancel();
                new runCustomProgram().execute(pdata);
            }else {
                Common.TOAST(Shortcut.this,getResources().getString(R.string.set_threshold_fail));
                thr_dialog.show();
            }
            }catch (Exception e){e.printStackTrace();}
        }
    }

/**
 * The fields carry what the background loop finds to onPostExecute: failure code, whether a
 * threshold step stopped the run, and that step's name, key, position, current value and the
 * leftover steps.
 */
class runCustomProgram extends AsyncTask<String, String, String> {
    int rcode = 0;
    boolean isThreshold = false;
    String name = "";
    String key = "";
    String pos = "";
    String value = "";
    String pdata = "";
    /**
     * Before starting background thread
     * Show Progress Dialog
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        controlDialog = new ProgressDialog(Shortcut.this);
        controlDialog.setMessage(getResources().getString(R.string.async_control));
        controlDialog.setIndeterminate(false);
        controlDialog.setCancelable(false);
        controlDialog.show();
    }

    @Override
    protected void onProgressUpdate(String... values) {
        controlDialog.setMessage(values[0]);
    }

    protected String doInBackground(String... args) {
        try {
            // Splits the program text into ordered step strings via Common.
            ArrayList<String> steps = Common.decompile(args[0]);
            String config = "";
            // Mode "1", or mode "0" with the IP reachable, uses the IP; otherwise the domain with
            // the "@key" prefix.
            String mode = v_model.get(0).getMode();
            boolean lan = mode.equals("1") || (mode.equals("0") && Common.portIsOpen(v_model.get(0).getIp()));
            String host = lan ? v_model.get(0).getIp() : v_model.get(0).getDomain();
            String prefix = lan ? ":" : "@" + v_model.get(0).getKey() + ":";
            for(int i=0;i<steps.size();i++){
                publishProgress(getString(R.string.async_control));
                // a threshold step stops the program; the rest is kept for after the adjustment dialog
                if(steps.get(i).startsWith("I")){
                    // The step's parts before and after "-" become key and position. For example,
                    // step "I3-2" on the LAN sends ":A24I3%22THR2%22".
                    String res = Common.sendCommand(host,prefix + "A24" + steps.get(i).split("-")[0]+ "%22THR" + steps.get(i).split("-")[1]+"%22",3000);
                    if(res.startsWith("CST OK:")){
                        // The piece after the first "=" in the reply, minus "CST OK:", becomes the
                        // current value passed to the dialog.
                        String[] _result = res.replace("CST OK:","").split("=", -1);
                        key = steps.get(i).split("-")[0];
                        pos = steps.get(i).split("-")[1];
                        value = _result[1];
                        // Later steps are appended in order, with no separator, as the program to
                        // resume after the dialog.
                        for(int j=i+1;j<steps.size();j++){
                            pdata+= steps.get(j);
                        }
                        // The dialog title is looked up under the device id, key and position
                        // joined together.
                        name = Common.getConfig(Shortcut.this,v_model.get(0).getId()+key+pos);
                        isThreshold = true;
                    }else {
                        rcode = 4;
                    }
                    // The loop stops at the first "I" step whether or not its read succeeded.
                    break;
                }
                // A "D" step is only stored as a prefix. It is prepended to following "O" steps,
                // and any step other than "O" or "W" clears it before sending.
                if(steps.get(i).startsWith("D")){
                    config = steps.get(i);
                }else {
                    if(steps.get(i).startsWith("W")){
                        // "W5" sleeps 5000 ms. A non-numeric time throws, and the catch ends the
                        // whole run as a failure.
                        String time = steps.get(i).replace("W","");
                        publishProgress(getString(R.string.action_wait_for_title)+" " + time + "s.");
                        Thread.sleep(Integer.parseInt(time)*1000);
                    }else {
                        if(!steps.get(i).startsWith("O")){
                            config = "";
                        }
                        // A step with a "[host,key]" suffix goes to that other host instead. For
                        // example, "O1[h,k]" after "D2" sends "@k:D2O1" to h.
                        if(steps.get(i).contains("[")){
                            String s = steps.get(i);
                            int startIndex = s.indexOf("[");
                            String[] parts = s.substring(startIndex,s.length()).replace("[","").replace("]","").split(",");
                            String ip = parts[0];
                            String key = parts[1];
                            String command = s.substring(0,startIndex);
                            publishProgress(getResources().getString(R.string.send_command_cross_domain_msg) + " "+ip);
                            if(Common.sendCommand(ip,"@"+key+":"+config+command,3000).startsWith("error")) rcode = 4;
                        }else {
                            // An "error" reply marks the run failed but the remaining steps still
                            // run.
                            if(Common.sendCommand(host,prefix + config + steps.get(i),3000).startsWith("error")) rcode = 4;
                        }
                    }
                }
            }

        } catch (Exception e) {
            // Any exception, including a bad split or a failed send, ends the loop and reports
            // failure.
            rcode = 4;
            Common.log("run program",e.toString());
        }

        return null;
    }


    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        controlDialog.dismiss();
        // A threshold pause takes priority over a failure code, so the dialog opens even if
        // earlier steps failed.
        if(isThreshold){
            thresholdAdjustment(name,key,pos,value,pdata);
        }else if(rcode == 4){
            showAlert(Shortcut.this,getResources().getString(R.string.control_failed));
        }else {
            Common.TOAST(Shortcut.this,getResources().getString(R.string.control_ok));
            finish();
        }
    }
}class control extends AsyncTask<String, String, String> {
    int rcode = 0; // 0:Failed, 1:OK, 2:SMS, 3:Unknown, 4:Error
    /**
     * Before starting background thread
     * Show Progress Dialog
     */
    @Override
    protected void onPreExecute() {
        super.onPreExecute();
        controlDialog = new ProgressDialog(Shortcut.this);
        controlDialog.setMessage(getResources().getString(R.string.async_control));
        controlDialog.setIndeterminate(false);
        controlDialog.setCancelable(false);
        controlDialog.show();
    }

    /**
     * db is opened here because successful replies update the item status in the database.
     */
    protected String doInBackground(String... args) {
        try {
            db.Open();
            String res = "commandnotfound";
            String cmd = "";
            // "I" keys get an "A24," prefix. Keys starting with N, O, D, A22 or A24 are sent
            // unchanged. For any other key, cmd stays "".
            if(args[0].startsWith("I")){
                cmd ="A24," + args[0];
            }
            if(args[0].startsWith("N")||args[0].startsWith("O")||args[0].startsWith("D")||args[0].startsWith("A22")||args[0].startsWith("A24")){
                cmd = args[0];
            }
            // Mode "0" falls back from IP to domain to SMS. Modes "1" and "2" send args[0]
            // directly, and mode "3" only sends SMS. Any other mode leaves res as
            // "commandnotfound".
            if(v_model.get(0).getMode().equals("0")){
                if(Common.portIsOpen(v_model.get(0).getIp())){
                    res = Common.sendCommand(v_model.get(0).getIp(),":" + cmd,3000);
                }else {
                    if(Common.portIsOpen(v_model.get(0).getDomain())){
                        res = Common.sendCommand(v_model.get(0).getDomain(),"@" + v_model.get(0).getKey() + ":" + cmd,3000);
                    }else {
                        if(v_model.get(0).getPhone().equals("")){
                            res = "commandnotfound";
                        }else {
                            sendSMS(v_model.get(0).getPhone(),cmd);
                            res = "smscommand";
                        }
                    }
                }
            }else if(v_model.get(0).getMode().equals("1")){
                res = Common.sendCommand(v_model.get(0).getIp(),":" + args[0],3000);
            }else if(v_model.get(0).getMode().equals("2")){
                res = Common.sendCommand(v_model.get(0).getDomain(),"@"+ v_model.get(0).getKey() + ":" + args[0],3000);
            }
            else if(v_model.get(0).getMode().equals("3")){
                if(v_model.get(0).getPhone().equals("")){
                    res = "commandnotfound";
                }else {
                    sendSMS(v_model.get(0).getPhone(),cmd);
                    res = "smscommand";
                }
            }
            if(res.equals("commandnotfound")){
                rcode = 0;
            }else if(res.equals("smscommand")){
                rcode = 2;
            }else if(res.startsWith("SNS OK:")){
                // For an "SNS OK:" reply, the key's comma fields give the item and a flag. For
                // example, key "X,5,1" sets item "5" to ENABLE; any flag other than "1" sets it to
                // DISABLE.
                String[] _result = args[0].split(",");
                if(_result[2].equals("1")){
                    db.updateVLCItemStatus(v_model.get(0).getId(),_result[1],"ENABLE");
                }else {
                    db.updateVLCItemStatus(v_model.get(0).getId(),_result[1],"DISABLE");
                }
                rcode = 1;
            }
            else if(res.startsWith("CST OK:")){
                // A reply of "CST OK:a=b" stores status b for item a.
                String[] _result = res.replace("CST OK:","").split("=");
                db.updateVLCItemStatus(v_model.get(0).getId(),_result[0],_result[1]);
                rcode = 1;
            }
            else if(res.startsWith("OK")){
                rcode =1;
                // The D1, D2 and D3 prefixes map to ON, OFF and UNKNOWN. For example, "D17" sets
                // item "7" to ON.
                if(args[0].startsWith("D1")){
                    String itemKey = args[0].replace("D1","");
                    db.updateVLCItemStatus(v_model.get(0).getId(),itemKey,"ON");
                }
                if(args[0].startsWith("D2")){
                    String itemKey = args[0].replace("D2","");
                    db.updateVLCItemStatus(v_model.get(0).getId(),itemKey,"OFF");
                }
                if(args[0].startsWith("D3")){
                    String itemKey = args[0].replace("D3","");
                    db.updateVLCItemStatus(v_model.get(0).getId(),itemKey,"UNKNOWN");
                }
            }
            else {
                // A reply that echoes the key as "item:status" stores that status.
                if(res.startsWith(args[0])){
                    String[] _result = res.split(":");
                    db.updateVLCItemStatus(v_model.get(0).getId(),_result[0],_result[1]);
                    rcode =1;
                }else {
                    if(res.startsWith("error")){
                        rcode = 4;
                    }else {
                        rcode = 3;
                    }
                }
            }
            // The 500 ms pause comes after the status update, before the result is shown.
            Thread.sleep(500);
        }catch (InterruptedException e){
            rcode=4;
             Common.log("network error",e.toString());
        } catch (Exception e) {
             Common.log(" error",e.toString());
        }finally {
            db.Close();
        }
        return null;
    }


    protected void onPostExecute(String result) {
        super.onPostExecute(result);
        controlDialog.dismiss();
        if(rcode == 0){
            showAlert(Shortcut.this,getResources().getString(R.string.control_failed));
        }else if(rcode == 1){
            Common.TOAST(Shortcut.this,getResources().getString(R.string.control_ok));
            finish();
        }else if(rcode == 2){
            showAlert(Shortcut.this,getResources().getString(R.string.control_via_sms_sent));
        }else if(rcode == 3){
            showAlert(Shortcut.this,getResources().getString(R.string.control_unknown_response_format));
        }else if(rcode == 4){
            showAlert(Shortcut.this,getResources().getString(R.string.control_failed));
        }
        else {
            showAlert(Shortcut.this,getResources().getString(R.string.control_unknown_response_format));
        }
    }
}

}
