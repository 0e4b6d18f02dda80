/*
 * Abstract text watcher that keeps the root view it was built with, for subclasses to read.
 */
package fi.dallatra.ape;

import android.text.TextWatcher;
import android.view.View;

abstract class MyTextWatcher implements TextWatcher {

  private View rootView;

  public MyTextWatcher(View rootView) {
    this.rootView = rootView;
  }

  public View getRootView() {
    return rootView;
  }
}
