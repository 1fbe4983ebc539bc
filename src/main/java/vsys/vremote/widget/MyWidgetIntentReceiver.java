/*
 * Handles the widget's refresh broadcast. It starts the spin animation, then on a background
 * thread looks up the device chosen for that widget, asks it for a status value and stores the
 * answer. Saving under the widget's config key and then calling MyWidgetProvider.onUpdate for that
 * single id redraws the widget with the new status. goAsync keeps the broadcast open until the
 * thread calls finish.
 */
package vsys.vremote.widget;

import android.appwidget.AppWidgetManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;

import java.util.ArrayList;

import vsys.vremote.R;
import vsys.vremote.common.Common;
import vsys.vremote.database.remote;
import vsys.vremote.model.vlc_model;

public class MyWidgetIntentReceiver extends BroadcastReceiver{

    public static int clickCount = 0 ;
    private String[] msg=null;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Runs for every broadcast, before the action is checked.
        MyWidgetProvider.startAnimation(context);

        if(intent.getAction()
                .equals("vsys.intent.action.UPDATE_WIDGET"))
        {
            // The blocking sendCommand calls below run on their own thread, kept alive by goAsync.
            final PendingResult pending = goAsync();
            new Thread(() -> {
                try{
                    int appWidgetId=0;
                    Bundle extras = intent.getExtras();

                    appWidgetId=extras.getInt("appWidgetId");

                    remote db = new remote(context);
                    db.Open();
                    // Config keys are the widget id followed by a suffix, so widget 42 reads
                    // "42widget-item-vid"; only the first record found is used below.
                    ArrayList<vlc_model> list = db.getVLCById(Common.getConfig(context, appWidgetId + "widget-item-vid"));
                    db.Close();

                    // An empty lookup stores nothing and leaves the widget as it was.
                    if (list.size()>0) {

                        String result;
                        String mode = list.get(0).getMode();
                        String key = Common.getConfig(context,appWidgetId + "widget-item-key");

                        // Mode "1", or mode "0" with the ip reachable, sends straight to the ip.
                        // Otherwise it sends to the domain with "@" and the device key in front.
                        if(mode.equals("1") || (mode.equals("0") && Common.portIsOpen(list.get(0).getIp()))){
                            result = Common.sendCommand(list.get(0).getIp(), ":A24,"+key,2000);
                        }else{
                            ///send internet mode
                            result = Common.sendCommand(list.get(0).getDomain(), "@"+list.get(0).getKey()+":A24,"+key,2000);
                        }

                        Log.d("res",result);

                        // With key "k1", a reply "CST OK:k1=xyz" leaves "xyz"; any other reply is
                        // replaced by the failure text.
                        if(result.startsWith("CST OK:"+key+"=")){
                            result = result.replace("CST OK:"+key+"=","");
                        }else{
                            result = context.getString(R.string.widget_request_fail);
                        }

                        // Saved so onUpdate redraws the whole view (name, status, clicks) with it.
                        Common.saveConfig(context,appWidgetId + "widget-item-status", result);
                        new MyWidgetProvider().onUpdate(context.getApplicationContext(), AppWidgetManager.getInstance(context), new int[]{appWidgetId});
                    }
                }catch (Exception e){
                    Common.log("update widget", e.toString());
                } finally {
                    // Always reached, so the pending broadcast finishes even after an exception.
                    pending.finish();
                }
            }).start();
        }
    }
}
