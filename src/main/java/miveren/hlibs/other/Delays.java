/*
 * Runs a countdown with a Timer that ticks each second after an initial one-second wait. Each tick
 * passes the remaining whole seconds to callback through Ui.r. Once ms has elapsed, finishCallback
 * goes to Ui.r instead and the timer stops.
 */
package miveren.hlibs.other;

import miveren.hlibs.android.helper.Ui;
import miveren.hlibs.java.F1;

import java.util.Timer;
import java.util.TimerTask;

public class Delays {
    public static void postOneSecondDelay(long ms, F1<Boolean,Integer> callback, Runnable finishCallback){
        Timer timer = new Timer(false);
        long beginTimer = System.currentTimeMillis();
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                long currentTime = System.currentTimeMillis();
                // Elapsed time is measured from the call, not from the first tick. With ms = 5000
                // and a tick at 1003 ms, (5000 − 1003) / 1000 truncates to 3.
                if (currentTime - beginTimer <= ms){
                    TimerTask task = this;
                    Ui.r(() -> {
                        boolean finish = callback.f((int)((ms - (currentTime - beginTimer)) / 1000));
                        // When callback returns true the countdown stops early and finishCallback
                        // is not run.
                        if ( finish == true){
                            timer.cancel();
                            task.cancel();
                        }
                    });
                } else {
                    Ui.r(finishCallback);
                    timer.cancel();
                    // The timer is non-daemon, so it is cancelled here as well as the task.
                    cancel();
                }
            }
        }, 1000, 1000);
    }
}
