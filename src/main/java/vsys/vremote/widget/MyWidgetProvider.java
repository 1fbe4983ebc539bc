/*
 * Draws each app widget from values stored per widget id: a name, a status text and three click
 * targets. The refresh button and the status text both fire the UPDATE_WIDGET broadcast handled by
 * MyWidgetIntentReceiver. That receiver saves a new status and calls onUpdate again for the same
 * id. The choose button opens WidgetDataPicker with the widget id.
 */
package vsys.vremote.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.RemoteViews;

import java.util.ArrayList;

import vsys.vremote.R;
import vsys.vremote.WidgetDataPicker;
import vsys.vremote.common.Common;
import vsys.vremote.model.g_item_model;

public class MyWidgetProvider extends AppWidgetProvider {

    ArrayList<g_item_model> list;
    static Context mContext;

    @Override
    public void onUpdate(Context context, AppWidgetManager appWidgetManager,
                         int[] appWidgetIds) {
        mContext = context;

        // Each id gets a full new RemoteViews, since updateAppWidget replaces the whole view and
        // any text or click target left unset would be lost.
        for (int i = 0; i < appWidgetIds.length; i++) {

            RemoteViews views = new RemoteViews(context
                    .getPackageName(), R.layout.widgetlayout);

            Log.d("widget id", String.valueOf(appWidgetIds[i]));

            PendingIntent pending = buildButtonPendingIntent(context,appWidgetIds[i]);
            views.setOnClickPendingIntent(R.id.btnupdate,pending);


            views.setOnClickPendingIntent(R.id.tvstatus,buildButtonPendingIntent(context,appWidgetIds[i]));

            Log.d("widget data",Common.getConfig(context, appWidgetIds[i] + "widget-item-name"));
            Log.d("widget status",Common.getConfig(context, appWidgetIds[i] + "widget-item-status"));

            views.setTextViewText(R.id.tvname, Common.getConfig(context, appWidgetIds[i] + "widget-item-name"));
            views.setTextViewText(R.id.tvstatus, Common.getConfig(context, appWidgetIds[i] + "widget-item-status"));

            PendingIntent choose = selectItem(context, appWidgetIds[i]);

            views.setOnClickPendingIntent(R.id.btnchoose, choose);

            // Tell the AppWidgetManager to perform an update on the current app widget
            pushWidgetUpdate(context, views,appWidgetIds[i]);
        }

    }

    /**
     * The action string and the "appWidgetId" extra must match what MyWidgetIntentReceiver checks
     * and reads; FLAG_UPDATE_CURRENT replaces the extras of an existing PendingIntent with the
     * same request code.
     */
    public static PendingIntent buildButtonPendingIntent(Context context, int appWidgetId) {
        Intent intent = new Intent(context, MyWidgetIntentReceiver.class);
        intent.putExtra("appWidgetId", appWidgetId);
        intent.setAction("vsys.intent.action.UPDATE_WIDGET");

        // the widget id is used as request code so each widget gets its own PendingIntent
        return   PendingIntent.getBroadcast(context, appWidgetId, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * WidgetDataPicker receives the widget id under "appWidgetId"; this activity PendingIntent
     * shares its request code with the broadcast one without clashing, because the two are of
     * different kinds.
     */
    public static PendingIntent selectItem(Context context,int appWidgetId){
        Log.d("click widget", String.valueOf(appWidgetId));
        Intent configIntent = new Intent(context, WidgetDataPicker.class);
        configIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        configIntent.putExtra("appWidgetId",appWidgetId);
        // Without FLAG_UPDATE_CURRENT, an existing matching PendingIntent is reused. The
        // per-widget request code keeps each widget's extra separate.
        return PendingIntent.getActivity(context, appWidgetId, configIntent, PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * Replaces the views shown for one widget id with the given RemoteViews.
     */
    public static void pushWidgetUpdate(Context context, RemoteViews remoteViews,int widgetId) {
        AppWidgetManager manager = AppWidgetManager.getInstance(context);
        manager.updateAppWidget(widgetId, remoteViews);
    }

    /**
     * Inflates its own copy of the widget layout and starts a rotation on that copy's update
     * button that repeats without end.
     */
    public static void startAnimation(Context context){
        LayoutInflater inflater = LayoutInflater.from(context);
        View v = inflater.inflate(R.layout.widgetlayout, null);
        Button btnupdate = (Button)v.findViewById(R.id.btnupdate);

        final Animation an = AnimationUtils.loadAnimation(context,
                R.anim.clockwise_rotation);
        an.setRepeatCount(Animation.INFINITE);
        btnupdate.startAnimation(an);

    }
}
