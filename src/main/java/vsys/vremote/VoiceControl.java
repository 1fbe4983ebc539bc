/*
 * Turns a spoken phrase into a command for a stored controller. onCreate starts the system speech
 * recognizer. onActivityResult compares each recognized phrase with every stored item name, after
 * both pass through Common.convertChar. An exact match sets v_model to the item's controller and
 * runs the voiceControl task with the item's key. Near matches are offered in a chooser that does
 * the same, and no match shows an alert. The task sends the command in the background and records
 * the reported item state in the database. Its onPostExecute then plays a sound and closes the
 * activity, so each launch handles one command.
 */
package vsys.vremote;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.speech.RecognizerIntent;
import android.telephony.SmsManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import miveren.hlibs.android.activity.HActivity;

import java.util.ArrayList;

import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.model.g_item_model;
import vsys.vremote.model.vlc_model;

public class VoiceControl extends HActivity {
    /**
     * Ties the recognizer's result to this request; a result with any other code reaching
     * onActivityResult is ignored.
     */
    private static final int REQUEST_CODE_VOICE_CONTROL = 1111;
    ProgressDialog pDialog, controlDialog;
    ProgressDialog updateDialog, syncDialog;
    remote db = new remote(VoiceControl.this);
    /**
     * The controller whose mode, addresses, phone and key the task uses. It must be set before
     * voiceControl is executed, since doInBackground reads it on the worker thread.
     */
    vlc_model v_model;
    MediaPlayer mp;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_voice_control);
        startVoiceRecognitionActivity(REQUEST_CODE_VOICE_CONTROL);
    }
    @Override
    public void onResume() {
        super.onResume();
    }
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        getMenuInflater().inflate(R.menu.menu_voice_control, menu);
        return true;
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_settings) {
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    private void startVoiceRecognitionActivity(int request_code)
    {
        // If no app handles the recognizer intent, startActivityForResult throws and only a toast
        // is shown, leaving the activity open with nothing pending.
        try
        {
            Intent intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
            intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
            intent.putExtra(RecognizerIntent.EXTRA_PROMPT, getResources().getString(R.string.voice_control_hint));
            startActivityForResult(intent, request_code);
        }
        catch (Exception e)
        {
            Common.TOAST(this, getResources().getString(R.string.voice_control_error));
        }
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_CODE_VOICE_CONTROL && resultCode == RESULT_OK)
        {
            ArrayList<String> matches = data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);
            try{
                db.Open();
                ArrayList<g_item_model> items = db.getAllVLCItem();
                db.Close();
                ArrayList<g_item_model> list_g_items = new ArrayList<>();
                boolean is_found = false;
                // Phrases are tried in the recognizer's order and items in stored order. The first
                // item whose converted name equals a phrase wins, and both loops stop. Otherwise
                // an item whose converted name contains the phrase, or is contained in it, becomes
                // a candidate, e.g. phrase "kitchen light" and item "light". An item that partly
                // matches several phrases is added once per phrase.
                for(String match : matches)
                {
                    for(g_item_model item : items){
                        if (Common.convertChar(item.getName()).equals(Common.convertChar(match)))
                        {
                            db.Open();
                            ArrayList<vlc_model> vlcs = db.getVLCById(item.getVid());
                            db.Close();
                            // When no controller row has the item's id, v_model keeps whatever it
                            // held before.
                            if(vlcs.size() > 0)
                            {
                                v_model = vlcs.get(0);
                            }
                            new voiceControl().execute(item.getKey());
                            is_found = true;
                            break;
                        }
                        if(!is_found)
                        {
                            if (Common.convertChar(item.getName()).contains(Common.convertChar(match)) || Common.convertChar(match).contains(Common.convertChar(item.getName())))
                            {
                                list_g_items.add(item);
                            }
                        }else{
                            break;
                        }
                    }
                    if(is_found)
                    {
                        break;
                    }
                }
                // Candidates are used only when no exact match was found for any phrase; otherwise
                // they are dropped.
                if(! is_found){
                    if(list_g_items.size() > 0){
                        controlListItem(list_g_items);
                    }
                    else
                    {
                        showAlert(getString(R.string.voice_control_no_results));
                    }
                }
            }catch (Exception ex){
                Common.log("voice control", ex.toString());
            }
        }
        else if (requestCode == REQUEST_CODE_VOICE_CONTROL)
        {
            finish();
        }
    }

    /**
     * Shows message in the alert_dialog layout. Its OK button closes the activity, which is how
     * the no-results path ends.
     */
    public void showAlert(String message)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = LayoutInflater.from(this);
        View layout = inflater.inflate(R.layout.alert_dialog, null);
        TextView txtmessage = (TextView)layout.findViewById(R.id.tvmessage);
        txtmessage.setText(message);
        builder.setView(layout);
        final VoiceControl activity = this;
        builder.setNegativeButton("OK", (dialog, id2) ->
        {
            activity.finish();
        });
        builder.show();
    }

    /**
     * Sends message as one text to phone through the default SmsManager, with no sent or delivery
     * callbacks; the app needs the SEND_SMS permission for this.
     */
    public static void sendSMS(String phone, String message)
    {
        SmsManager.getDefault().sendTextMessage(phone, null, message, null, null);
    }
    private void controlListItem(ArrayList<g_item_model> items){
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getResources().getString(R.string.voice_control_suggestion));
        final ListView listview = new ListView(this);
        // Names are added in list order, so a clicked position indexes items directly.
        ArrayAdapter<String> adapter = new ArrayAdapter<>(this,android.R.layout.simple_list_item_1);
        for(g_item_model item : items){
            adapter.add(item.getName());
        }
        listview.setAdapter(adapter);
        builder.setView(listview);
        final Dialog dialog = builder.create();
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.windowAnimations = R.style.DialogAnimation;
        dialog.show();
        listview.setOnItemClickListener((parent, view, position, id) -> {
            dialog.cancel(); //use dialog.cancel to close the dialog
            g_item_model item = items.get(position);
            // load the controller that owns the chosen item
            try
            {
                db.Open();
                ArrayList<vlc_model> vlcs = db.getVLCById(item.getVid());
                if(vlcs.size() > 0)
                {
                    v_model = vlcs.get(0);
                }
            }
            catch (Exception ex)
            {
                Common.log("voice control", ex.toString());
            }
            finally
            {
                db.Close();
            }
            // The task runs even when the lookup above failed, using v_model as it stands.
            new voiceControl().execute(item.getKey());
        });
    }
    class voiceControl extends AsyncTask<String, String, String>
    {
        /**
         * The outcome of the task. doInBackground stores a sound key here and onPostExecute picks
         * a sound from it. It starts as "audio_fail", so any path that sets nothing plays the
         * failure sound.
         */
        String voice = "audio_fail";
        int rcode = 0;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();
            // Not cancelable, so the user waits for the reply; onPostExecute dismisses it.
            controlDialog = new ProgressDialog(VoiceControl.this);
            controlDialog.setMessage(getResources().getString(R.string.async_control));
            controlDialog.setIndeterminate(false);
            controlDialog.setCancelable(false);
            controlDialog.show();
        }
        @Override
        protected String doInBackground(String... params) {
            try
            {
                String response = "";
                // The database stays open for the status updates below and is closed in the
                // finally block whatever happens.
                db.Open();
                String command = "";
                // The key's prefix decides what is sent. A key starting with "I" is wrapped, e.g.
                // "I5" becomes "A24,I5". Keys starting with N, O, D, A22 or A24 go unchanged. Any
                // other prefix leaves command empty.
                if (params[0].startsWith("I"))
                {
                    command = "A24," + params[0];
                }
                if (params[0].startsWith("N") || params[0].startsWith("O") || params[0].startsWith("D") || params[0].startsWith("A22") || params[0].startsWith("A24"))
                {
                    command = params[0];
                }
                // Mode "0" tries the IP, then the domain, then SMS, in that order. Commands sent
                // to the domain carry "@" + key + ":" before them. Modes "1" and "2" send the raw
                // key, not command. Mode "3" sends command by SMS. Any other mode ends as
                // commandnotfound, which leaves voice at "audio_fail".
                if (v_model.getMode().equals("0"))
                {
                    if (Common.portIsOpen(v_model.getIp()))
                    {
                        response = Common.sendCommand(v_model.getIp(), ":" + command, 3000);
                    }
                    else if (Common.portIsOpen(v_model.getDomain()))
                    {
                        String key = v_model.getKey();
                        response = Common.sendCommand(v_model.getDomain(), "@" + key + ":" + command, 3000);
                    }
                    else
                    {
                        if (v_model.getPhone().equals(""))
                        {

                            response = "commandnotfound";
                        }
                        else
                        {
                            // SMS is used only when neither the IP nor the domain passes
                            // Common.portIsOpen and a phone number is stored.
                            sendSMS(v_model.getPhone(), command);
                            response = "smscommand";
                        }
                    }
                }
                else if (v_model.getMode().equals("1"))
                {
                    response = Common.sendCommand(v_model.getIp(), ":" + params[0], 3000);
                }
                else if (v_model.getMode().equals("2"))
                {
                    response = Common.sendCommand(v_model.getDomain(), "@" + v_model.getKey() + ":" + params[0], 3000);
                }
                else if (v_model.getMode().equals("3"))
                {
                    if (v_model.getPhone().equals(""))
                    {
                        response = "commandnotfound";
                    }
                    else
                    {
                        sendSMS(v_model.getPhone(), command);
                        response = "smscommand";
                    }
                }
                else
                {
                    response = "commandnotfound";
                }
                // Replies are matched by prefix in the order below. Each matching branch that
                // names an item stores its new state with updateVLCItemStatus before choosing a
                // sound.
                if(! response.equals("commandnotfound"))
                {
                    if (response.equals("smscommand"))
                    {
                        voice = "audio_send_sms";
                    }
                    else
                    {
                        if (response.startsWith("SNS OK:"))
                        {
                            // The key carries the item id and state as its second and third comma
                            // fields, e.g. key "A22,5,1" marks item "5" ENABLE, and any other
                            // third field gives DISABLE. A key with fewer fields throws and keeps
                            // "audio_fail".
                            String[] keyFields = params[0].split(",");
                            if (keyFields[2].equals("1"))
                            {
                                db.updateVLCItemStatus(v_model.getId(), keyFields[1], "ENABLE");
                            }
                            else
                            {
                                db.updateVLCItemStatus(v_model.getId(), keyFields[1], "DISABLE");
                            }
                            voice = "audio_ok";
                        }
                        else if (response.startsWith("CST OK:"))
                        {
                            // The reply names the item and its state, e.g. "CST OK:7=ON" stores ON
                            // for item "7" and plays the on sound. A state other than ON or OFF
                            // plays the plain ok sound.
                            response = response.replace("CST OK:", "");
                            String[] result_array = response.split("=");
                            db.updateVLCItemStatus(v_model.getId(), result_array[0], result_array[1]);
                            if (result_array[1].equals("ON"))
                            {
                                voice = "audio_on_ok";
                            }
                            else if (result_array[1].equals("OFF"))
                            {
                                voice = "audio_off_ok";
                            }
                            else
                            {
                                voice = "audio_ok";
                            }
                        }
                        else if (response.startsWith("OK"))
                        {
                            // For D1, D2 and D3 keys, the item id is the key with that prefix
                            // removed, e.g. "D112" sets item "12" to ON. replace drops every
                            // occurrence of the prefix, not just the first.
                            if (params[0].startsWith("D1"))
                            {
                                String id = params[0].replace("D1", "");
                                db.updateVLCItemStatus(v_model.getId(), id, "ON");
                                voice = "audio_on_ok";
                            }
                            else if (params[0].startsWith("D2"))
                            {
                                String id = params[0].replace("D2", "");
                                db.updateVLCItemStatus(v_model.getId(), id, "OFF");
                                voice = "audio_off_ok";
                            }
                            else if (params[0].startsWith("D3"))
                            {
                                voice = "audio_ok";
                                String id = params[0].replace("D3", "");
                                db.updateVLCItemStatus(v_model.getId(), id, "UNKNOWN");
                            }
                            else
                            {
                                voice = "audio_ok";
                            }
                        }
                        else if (response.startsWith(params[0]))
                        {
                            String[] replyParts = response.split(":");
                            db.updateVLCItemStatus(v_model.getId(), replyParts[0], replyParts[1]);
                            if (replyParts[1].equals("ON"))
                            {
                                voice = "audio_on_ok";
                            }
                            else if (replyParts[1].equals("OFF"))
                            {
                                voice = "audio_off_ok";
                            }
                            else
                            {
                                voice = "audio_ok";
                            }
                        }
                        else if (response.startsWith("error"))
                        {
                            voice = "audio_fail";
                        }
                        else
                        {
                            voice = "audio_fail";
                        }
                    }
                }
                // Keeps the progress dialog up for a further half second before onPostExecute
                // runs.
                Thread.sleep(500);

            } catch (InterruptedException e) {
                voice = "audio_fail";
                Common.log("network error",e.toString());
            }catch (Exception ex){
                Common.log(" error",ex.toString());
            }finally {
                db.Close();
            }
            // The outcome is carried in voice, not in the returned value.
            return null;
        }
        @Override
        protected void onPostExecute(String s)
        {
            super.onPostExecute(s);
            controlDialog.dismiss();
            try{
                // A non-empty config value stored under the sound key is parsed as the URI of a
                // chosen sound. An empty one falls back to the bundled raw sound for that key,
                // with the failure sound for anything unrecognised.
                String custom = Common.getConfig(VoiceControl.this , voice);
                if(custom.equals(""))
                {
                    if(voice.equals("audio_ok"))
                    {
                        mp = MediaPlayer.create(VoiceControl.this, R.raw.ok);
                    }
                    else if(voice.equals("audio_on_ok"))
                    {
                        mp = MediaPlayer.create(VoiceControl.this, R.raw.okon);
                    }
                    else if(voice.equals("audio_send_sms"))
                    {
                        mp = MediaPlayer.create(VoiceControl.this, R.raw.sms);
                    }
                    else if(voice.equals("audio_off_ok"))
                    {
                        mp = MediaPlayer.create(VoiceControl.this, R.raw.okoff);
                    }
                    else
                    {
                        mp = MediaPlayer.create(VoiceControl.this, R.raw.failed);
                    }
                }
                else
                {
                    mp = MediaPlayer.create(VoiceControl.this, Uri.parse(custom));
                }
                // The player releases itself on completion, so playback can outlive the activity
                // finished below. If MediaPlayer.create returns null, the next call throws and the
                // catch logs it.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mp) {
                        mp.release();
                    }
                });
                mp.start();
            }
            catch (Exception ex){
                Common.log("play sound",ex.toString());
            }
            finally {
                // The activity closes whether or not a sound could be played.
                VoiceControl.this.finish();
            }
        }
    }
}
