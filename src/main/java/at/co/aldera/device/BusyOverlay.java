/*
 * Full-screen overlay that shows a message over a darkened backdrop and takes every touch while
 * visible. It starts hidden; display sets the text and shows it, and hide removes it again.
 */
package at.co.aldera.device;

import android.graphics.Color;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class BusyOverlay extends FrameLayout {

  protected MainActivity activity;
  protected TextView busyBackground;
  protected TextView busyLabel;

  public BusyOverlay(MainActivity mainActivity) {

    super(mainActivity);

    activity = mainActivity;

    FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
    setLayoutParams(layoutParams);

    busyBackground = new TextView(activity);
    busyBackground.setLayoutParams(layoutParams);
    busyBackground.setBackgroundColor(Color.parseColor("#000000"));
    // Alpha 100 of 255 lets the screen below show through dimly.
    busyBackground.getBackground().setAlpha(100);
    addView(busyBackground);

    busyLabel = new TextView(activity);
    busyLabel.setLayoutParams(layoutParams);
    busyLabel.setGravity(Gravity.CENTER);
    busyLabel.setPadding(35, 35, 35, 35);
    addView(busyLabel);

    setVisibility(View.GONE);
  }

  @Override
  public boolean onInterceptTouchEvent(MotionEvent me) {
    Log.e("Debug", "touch intercepted...?");
    activity.countLogoTap();
    // Returning true keeps touches from the child views and routes them here; each intercepted
    // touch is counted as a logo tap by the activity.
    return true;
  }

  @Override
  public boolean onTouchEvent(MotionEvent me) {
    return true;
  }

  public void display(String message) {
    busyLabel.setText(message);
    // While the settings frame is active, the text is updated but the overlay stays hidden.
    if (!activity.getActiveFramesKey().equals("settings")) {
      setVisibility(View.VISIBLE);
    }
  }

  public void hide() {
    setVisibility(View.GONE);
  }

}
