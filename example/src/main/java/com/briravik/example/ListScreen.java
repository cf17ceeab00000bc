/*
 * Shows a plain list of two fixed strings, rebuilding its adapter each time the screen resumes.
 */
package com.briravik.example;

import android.app.ListActivity;
import android.widget.ArrayAdapter;

public class ListScreen extends ListActivity {
  @Override
  protected void onResume() {
    super.onResume();
    setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1,
        new String[] {"one", "two"}));
  }
}
