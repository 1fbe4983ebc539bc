/*
 * Bare service that refuses binding by returning null from onBind.
 */
package vsys.vremote.widget;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class CurrentMoodService extends Service {

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}
}
