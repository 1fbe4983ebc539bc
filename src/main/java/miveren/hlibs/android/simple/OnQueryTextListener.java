package miveren.hlibs.android.simple;

import android.annotation.TargetApi;
import android.support.v7.widget.SearchView;

import miveren.hlibs.java.A;

@TargetApi(11)
public class OnQueryTextListener implements SearchView.OnQueryTextListener {
	A<String> string;

	public OnQueryTextListener(A<String> string) {
		this.string = string;
	}

	@Override
	public boolean onQueryTextSubmit(String query) {
		if (string != null) string.a(query);
		return false;
	}

	@Override
	public boolean onQueryTextChange(String newText) {
		return false;
	}
}
