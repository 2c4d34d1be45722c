// Stand-in for the support library's ViewCompat under the short name the code calls:
// c(view) asks for a redraw on the next animation frame, through the framework's View.
package android.support.v4.view;

import android.view.View;

public class r
{
   public static void c(View view)
   {
      view.postInvalidateOnAnimation();
   }
}
