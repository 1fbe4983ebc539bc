package miveren.hlibs.android.simple;

import android.location.Location;
import android.os.Bundle;

import miveren.hlibs.java.A;

public class LocationListener implements android.location.LocationListener {
	private A<Location> changedCallback;

	public LocationListener(A<Location> changedCallback) {
		this.changedCallback = changedCallback;
	}

	@Override
	public void onLocationChanged(Location location) {
		if (changedCallback != null)
			changedCallback.a(location);
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {

	}

	@Override
	public void onProviderEnabled(String provider) {

	}

	@Override
	public void onProviderDisabled(String provider) {

	}
}
