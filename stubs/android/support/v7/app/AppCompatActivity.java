// Stand-in for the support library's activity base: the framework's Activity, with the
// custom non-configuration instance hook that the support library adds.
package android.support.v7.app;

import android.app.Activity;

public class AppCompatActivity extends Activity
{
   public Object onRetainCustomNonConfigurationInstance()
   {
      return null;
   }

   @Override
   public final Object onRetainNonConfigurationInstance()
   {
      return onRetainCustomNonConfigurationInstance();
   }
}
