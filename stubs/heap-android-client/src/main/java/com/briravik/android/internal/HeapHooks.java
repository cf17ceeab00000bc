/*
 * Stand-in for the Heap client library's hook class: the hooks that the Heap transform inserts
 * calls to, each logging what it received.
 */
package com.briravik.android.internal;

import android.app.Activity;
import android.util.Log;
import android.view.View;

public final class HeapHooks {
  private static final String TAG = "Heap";

  private HeapHooks() {
  }

  public static void onClick(View.OnClickListener listener, View view) {
    Log.i(TAG, "click on " + view + " handled by " + listener);
  }

  public static void onResume(Activity activity) {
    Log.i(TAG, "screen shown: " + activity);
  }
}
