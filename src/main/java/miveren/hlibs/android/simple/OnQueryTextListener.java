/*
 * Forwards a SearchView query submission to one callback and ignores typing changes.
 */
package miveren.hlibs.android.simple;

import android.annotation.TargetApi;
import android.support.v7.widget.SearchView;

import miveren.hlibs.java.A;

@TargetApi(11)
public class OnQueryTextListener implements SearchView.OnQueryTextListener {
	A<String> onSubmit;

	public OnQueryTextListener(A<String> onSubmit) {
		this.onSubmit = onSubmit;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (onSubmit != null) onSubmit.a(query);
		// Returning false leaves the SearchView's own submit handling in place after the callback
		// runs.
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
}
