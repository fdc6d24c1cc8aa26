// Stand-in for the support library's AppCompatActivity (not served by the registries): the
// framework Activity, handing the retained object on to onRetainCustomNonConfigurationInstance.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {

  public Object onRetainCustomNonConfigurationInstance() {
    return null;
  }

  @Override
  public final Object onRetainNonConfigurationInstance() {
    // Retains only the custom object; the support activity also keeps its fragments' state.
    return onRetainCustomNonConfigurationInstance();
  }
}
