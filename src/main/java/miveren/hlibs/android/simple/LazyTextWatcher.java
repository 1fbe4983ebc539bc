/*
 * Turns a TextWatcher into one callback that is handed the field's full text as a String on each
 * change, using onTextChanged only.
 */
package miveren.hlibs.android.simple;

import android.text.Editable;
import android.text.TextWatcher;

import miveren.hlibs.java.A;

public class LazyTextWatcher implements TextWatcher {
  private A<String> onChange;

  public LazyTextWatcher(A<String> onChange) {
    this.onChange = onChange;
  }

  @Override public void beforeTextChanged(CharSequence charSequence, int i, int i1, int i2) {

  }

  @Override public void onTextChanged(CharSequence charSequence, int i, int i1, int i2) {
    if (onChange != null) {
      // The whole current text is passed, not just the changed span; the start and count arguments
      // are dropped.
      onChange.a(charSequence.toString());
    }
  }

  @Override public void afterTextChanged(Editable editable) {

  }
}
