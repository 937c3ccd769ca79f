/*
 * A sample activity that shows its layout and, on each tap of the view wired to onHelloClick,
 * increments a counter and shows the new count in the count text.
 */
package com.briravik.example;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class MainActivity extends Activity {
  private int clicks = 0;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_main);
  }

  // Named by android:onClick in activity_main.xml.
  public void onHelloClick(View view) {
    clicks++;
    ((TextView) findViewById(R.id.count)).setText(getString(R.string.clicks, clicks));
  }
}
