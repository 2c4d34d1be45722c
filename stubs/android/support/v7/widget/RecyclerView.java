// Stand-in for the support library's RecyclerView: a plain vertical ViewGroup that creates one row
// per adapter item through the adapter's view holders and binds them again when the data changes.
package android.support.v7.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;

public class RecyclerView extends LinearLayout
{
   public static final int NO_POSITION = -1;

   private Adapter adapter;
   private LayoutManager layoutManager;
   private final List<ViewHolder> holders = new ArrayList<>();

   public RecyclerView(Context context)
   {
      this(context, null);
   }

   public RecyclerView(Context context, AttributeSet attrs)
   {
      this(context, attrs, 0);
   }

   public RecyclerView(Context context, AttributeSet attrs, int defStyleAttr)
   {
      super(context, attrs, defStyleAttr);
      setOrientation(VERTICAL);
   }

   public Adapter getAdapter()
   {
      return adapter;
   }

   public void setAdapter(Adapter adapter)
   {
      swapAdapter(adapter, true);
   }

   public void swapAdapter(Adapter adapter, boolean removeAndRecycleExistingViews)
   {
      if (this.adapter != null)
         this.adapter.recyclerView = null;
      this.adapter = adapter;
      if (removeAndRecycleExistingViews)
      {
         removeAllViews();
         holders.clear();
      }
      if (adapter != null)
      {
         adapter.recyclerView = this;
         layoutRows();
      }
   }

   public void setLayoutManager(LayoutManager layoutManager)
   {
      this.layoutManager = layoutManager;
      // RecyclerView accepts null to drop its layout manager, but this stub dereferences the
      // argument, so null throws.
      layoutManager.recyclerView = this;
   }

   public void setHasFixedSize(boolean hasFixedSize)
   {
   }

   /** Makes one row per item, reusing the rows already made, and binds each to its position. */
   @SuppressWarnings("unchecked")
   void layoutRows()
   {
      int count = adapter.getItemCount();
      while (holders.size() > count)
      {
         holders.remove(holders.size() - 1);
         removeViewAt(getChildCount() - 1);
      }
      while (holders.size() < count)
      {
         ViewHolder holder = adapter.onCreateViewHolder(this, 0);
         holders.add(holder);
         addView(holder.itemView);
      }
      for (int position = 0; position < count; ++position)
      {
         holders.get(position).position = position;
         adapter.onBindViewHolder(holders.get(position), position);
      }
   }

   public abstract static class Adapter<VH extends ViewHolder>
   {
      RecyclerView recyclerView;

      public abstract VH onCreateViewHolder(ViewGroup parent, int viewType);

      public abstract void onBindViewHolder(VH holder, int position);

      public abstract int getItemCount();

      public final void notifyDataSetChanged()
      {
         // The real adapter only marks rows stale and rebinds them on the next layout pass, but
         // this stub rebinds every row at once on the calling thread.
         if (recyclerView != null)
            recyclerView.layoutRows();
      }
   }

   public abstract static class ViewHolder
   {
      public final View itemView;
      int position = NO_POSITION;

      public ViewHolder(View itemView)
      {
         this.itemView = itemView;
      }

      public final int getAdapterPosition()
      {
         return position;
      }
   }

   public abstract static class LayoutManager
   {
      RecyclerView recyclerView;
   }
}
