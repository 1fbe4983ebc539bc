/*
 * Keeps a draggable voice button floating over other apps. onCreate measures the screen and adds
 * the button to the WindowManager near the top left. A touch listener on the button drives all
 * further behaviour. A press also shows a trash icon at the bottom centre, a release without
 * dragging vibrates and starts VoiceControl, and a drag moves the button. Releasing it near the
 * trash icon removes the button, stops the service and saves "voicehead" as "0". Drawing over
 * other apps needs the system overlay permission.
 */
package vsys.vremote;

import android.app.Service;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.os.Build;
import android.os.IBinder;
import android.os.Vibrator;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;

import vsys.vremote.common.Common;

public class VoiceService extends Service {
    private WindowManager windowManager;
    private ImageView chatHead, trashHead;
    /**
     * Set by a drag of more than 10 px on either axis and cleared on the next release, so a
     * release after a drag is not taken as a tap.
     */
    boolean isMoving = false;
    /**
     * Screen size in pixels, used to place the drop zone at the bottom centre.
     */
    int screenX = 0, screenY = 0;
    @Override
    public void onCreate() {
        super.onCreate();
        windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        chatHead = new ImageView(this);
        chatHead.setImageResource(R.drawable.voicesearch);
        trashHead = new ImageView(this);
        trashHead.setImageResource(R.drawable.trashicon);
        Point size = new Point();
        // Display.getSize is used from this API level on; older devices use the deprecated
        // getWidth and getHeight.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH)
        {
            windowManager.getDefaultDisplay().getSize(size);
            screenX = size.x;
            screenY = size.y;
        }
        else
        {
            Display display = windowManager.getDefaultDisplay();
            screenX = display.getWidth();
            screenY = display.getHeight();
        }
        // From API 26 on, app overlays must use TYPE_APPLICATION_OVERLAY, so older versions use
        // TYPE_PHONE. FLAG_NOT_FOCUSABLE leaves key input to the app underneath.
        final WindowManager.LayoutParams params = new WindowManager.LayoutParams(
                WindowManager.LayoutParams.WRAP_CONTENT,
                WindowManager.LayoutParams.WRAP_CONTENT,
                Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                PixelFormat.TRANSLUCENT);
        params.gravity = Gravity.TOP | Gravity.LEFT;
        params.x = 0;
        params.y = 100;
        windowManager.addView(chatHead, params);
        chatHead.setOnTouchListener(new View.OnTouchListener() {
            // Button and finger positions at the press, the base that each move adds its travel
            // to.
            private int initialX;
            private int initialY;
            private float initialTouchX;
            private float initialTouchY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        initialX = params.x;
                        initialY = params.y;
                        initialTouchX = event.getRawX();
                        initialTouchY = event.getRawY();
                        try
                        {
                            final WindowManager.LayoutParams param_trash = new WindowManager.LayoutParams(
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    WindowManager.LayoutParams.WRAP_CONTENT,
                                    Build.VERSION.SDK_INT >= 26 ? WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY : WindowManager.LayoutParams.TYPE_PHONE,
                                    WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE,
                                    PixelFormat.TRANSLUCENT);
                            param_trash.gravity = Gravity.BOTTOM | Gravity.CENTER;
                            param_trash.x = 0;
                            param_trash.y = 0;
                            // If the trash view is still attached, addView throws and the catch
                            // ignores it.
                            windowManager.addView(trashHead, param_trash);
                        }
                        catch (Exception ex)
                        {

                        }
                        return true;
                    case MotionEvent.ACTION_UP:
                        Log.d("VOICE X", String.valueOf(event.getRawX()));
                        Log.d("VOICE Y", String.valueOf(event.getRawY()));
                        if(! isMoving)
                        {
                            // A release without a drag counts as a tap. The activity is launched
                            // from a service, hence FLAG_ACTIVITY_NEW_TASK.
                            Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                            vibrator.vibrate(50);
                            Intent dialogIntent = new Intent(getApplicationContext(), VoiceControl.class);
                            dialogIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                            startActivity(dialogIntent);
                        }
                        else
                        {
                            isMoving = false;
                        }
                        if (trashHead != null) windowManager.removeView(trashHead);
                        // The drop zone is within 20 px of the screen's horizontal centre and 70
                        // px of the bottom edge. E.g. on a 1080 x 1920 screen a release at (550,
                        // 1880) gives distances -10 and 40, so the button is removed.
                        int distance_x = (int)((screenX/2) - (event.getRawX()));
                        int distance_y = (int)(screenY - (event.getRawY()));
                        Log.d("DISTANCE X",String.valueOf(distance_x));
                        Log.d("DISTANCE Y",String.valueOf(distance_y));
                        if(distance_x < 20 && distance_x > -20 && distance_y < 70 && distance_y >-70 && chatHead != null)
                        {
                            windowManager.removeView(chatHead);
                            stopSelf();
                            Common.saveConfig(getApplication(),"voicehead","0");
                        }
                        return true;
                    case MotionEvent.ACTION_MOVE:
                        try
                        {
                            // The new position is the start position plus the finger's travel.
                            // E.g. with the button at x 0, a press at raw x 300 followed by a move
                            // to 350 puts it at x 50.
                            params.x = initialX + (int) (event.getRawX() - initialTouchX);
                            params.y = initialY + (int) (event.getRawY() - initialTouchY);
                            if((event.getRawX() - initialTouchX) < -10 || (event.getRawX() - initialTouchX) > 10)
                            {
                                isMoving = true;
                            }
                            if((event.getRawY() - initialTouchY) < -10 || (event.getRawY() - initialTouchY) > 10 )
                            {
                                isMoving = true;
                            }
                            windowManager.updateViewLayout(chatHead, params);
                            int distance_x1 = (int)((screenX/2) - (event.getRawX()));
                            int distance_y1 = (int)(screenY - (event.getRawY()));
                            // The same zone test as on release. It vibrates on every move event
                            // inside the zone, signalling that letting go there removes the
                            // button.
                            if(distance_x1 < 20 && distance_x1 > -20 && distance_y1 < 70 && distance_y1 >-70)
                            {
                                Vibrator vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
                                vibrator.vibrate(50);
                            }
                        }catch (Exception ex){

                        }
                        return true;
                }
                // Other actions, such as a cancel, are not consumed and leave isMoving as it is.
                return false;
            }
        });
    }
    @Override
    public void onDestroy() {
        super.onDestroy();
        try
        {
            // Removes the button if it is still attached; a failed removal is only printed.
            if (chatHead != null) windowManager.removeView(chatHead);
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }

    }
    @Override
    public IBinder onBind(Intent intent)
    {
        // The service is only started, never bound, so no binder is offered.
        return null;
    }
}
