/*
 * Shows a single button that opens the list screen when clicked, with the activity itself acting
 * as the button's click listener.
 */
package com.briravik.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class MainActivity extends Activity implements View.OnClickListener {
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    Button button = new Button(this);
    button.setText("Show list");
    button.setOnClickListener(this);
    setContentView(button);
  }

  /**
   * Only calls super, but declaring it gives this class an Activity.onResume method that the Heap
   * specs can match.
   */
  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  public void onClick(View view) {
    startActivity(new Intent(this, ListScreen.class));
  }
}
