// Stand-in for the support library's LinearLayoutManager: keeps the list position that the
// activity scrolls to and reports it back while the list has a row there.
package android.support.v7.widget;

import android.content.Context;

public class LinearLayoutManager extends RecyclerView.LayoutManager
{
   private int firstPosition;

   public LinearLayoutManager(Context context)
   {
   }

   public void scrollToPosition(int position)
   {
      firstPosition = position;
   }

   public int findFirstCompletelyVisibleItemPosition()
   {
      RecyclerView.Adapter adapter = (recyclerView != null) ? recyclerView.getAdapter() : null;
      if (adapter == null || firstPosition < 0 || firstPosition >= adapter.getItemCount())
         return RecyclerView.NO_POSITION;
      return firstPosition;
   }
}
