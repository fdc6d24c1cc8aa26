/*
 * Finds the app's launcher activity by querying the package manager, runs it through setup, prints
 * its title and every visible text, and draws its decor view into a PNG. The qualifiers fix the
 * screen at 360 by 720 dp, and native graphics mode makes the drawing produce real pixels.
 */
package com.zennerel.instrumentalmusic;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.FileOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The start example: opens the launcher activity named in the manifest, prints the texts it
 * shows and saves a picture of it to target/screen.png. Run: mvn -B -q test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h720dp")
public class Start {

  @Test
  public void start() throws Exception {
    // Robolectric's media player stands in for the device's: every data source plays for a minute
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    android.content.Context context = RuntimeEnvironment.getApplication();
    // Limiting the query to this package means only the app's own activities match. get(0) takes
    // the first match and throws if there is none.
    Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        .setPackage(context.getPackageName());
    ResolveInfo info = context.getPackageManager().queryIntentActivities(launch, 0).get(0);
    Class<? extends Activity> launcher =
        Class.forName(info.activityInfo.name).asSubclass(Activity.class);
    // setup runs the activity through creation, start, resume and becoming visible, so the views
    // are laid out and the decor view has a nonzero size.
    Activity activity = Robolectric.buildActivity(launcher).setup().get();

    System.out.println("Title: " + activity.getTitle());
    printTexts(activity.getWindow().getDecorView());

    View root = activity.getWindow().getDecorView();
    // createBitmap throws if the laid-out width or height is zero.
    Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
    root.draw(new Canvas(bitmap));
    // The path is relative to the working directory, and opening it fails if no target directory
    // exists there.
    try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
      // PNG is lossless, so the quality value of 100 does not change the output.
      bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
    }
    System.out.println("Saved target/screen.png");
  }

  private static void printTexts(View view) {
    // isShown is true only when this view and all of its ancestors are visible and attached.
    if (view instanceof TextView && view.isShown()) {
      System.out.println(((TextView) view).getText());
    }
    if (view instanceof ViewGroup) {
      ViewGroup group = (ViewGroup) view;
      // Walks depth first, taking children in index order, so texts print in layout order.
      for (int i = 0; i < group.getChildCount(); i++) {
        printTexts(group.getChildAt(i));
      }
    }
  }
}
