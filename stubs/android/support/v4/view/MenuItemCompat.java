// Stand-in for the support library's MenuItemCompat: b expands a menu item's action view (the
// refresh spinner), a collapses it again; both hand on to the framework's MenuItem.
package android.support.v4.view;

import android.view.MenuItem;

public class MenuItemCompat
{
   public static boolean a(MenuItem item)
   {
      return item.collapseActionView();
   }

   public static boolean b(MenuItem item)
   {
      return item.expandActionView();
   }
}
