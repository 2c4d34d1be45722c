// Stand-in for the support library's LocalBroadcastManager: a real in-process receiver registry.
// Broadcasts are matched against each registered IntentFilter and delivered on the main thread.
package android.support.v4.content;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public final class LocalBroadcastManager
{
   private static LocalBroadcastManager instance;

   private final Context context;
   private final Handler handler = new Handler(Looper.getMainLooper());
   private final List<BroadcastReceiver> receivers = new ArrayList<>();
   private final List<IntentFilter> filters = new ArrayList<>();

   private LocalBroadcastManager(Context context)
   {
      this.context = context;
   }

   public static synchronized LocalBroadcastManager getInstance(Context context)
   {
      Context app = context.getApplicationContext();
      if (instance == null || instance.context != app)
         instance = new LocalBroadcastManager(app);
      return instance;
   }

   public synchronized void registerReceiver(BroadcastReceiver receiver, IntentFilter filter)
   {
      receivers.add(receiver);
      filters.add(filter);
   }

   public synchronized void unregisterReceiver(BroadcastReceiver receiver)
   {
      for (int i = receivers.size() - 1; i >= 0; --i)
      {
         if (receivers.get(i) == receiver)
         {
            receivers.remove(i);
            filters.remove(i);
         }
      }
   }

   /** Queues the intent for every matching receiver; returns false when none matches. */
   public boolean sendBroadcast(final Intent intent)
   {
      final List<BroadcastReceiver> matched = matching(intent);
      if (matched.isEmpty())
         return false;
      handler.post(new Runnable()
      {
         @Override
         public void run()
         {
            deliver(matched, intent);
         }
      });
      return true;
   }

   /** Delivers the intent to every matching receiver before returning. */
   public void sendBroadcastSync(Intent intent)
   {
      // The support library's sync send also runs every broadcast already queued, on the caller's
      // thread, but this stub delivers only this intent and leaves earlier queued ones to the
      // main-thread handler.
      deliver(matching(intent), intent);
   }

   private synchronized List<BroadcastReceiver> matching(Intent intent)
   {
      List<BroadcastReceiver> matched = new ArrayList<>();
      for (int i = 0; i < receivers.size(); ++i)
      {
         if (filters.get(i).match(intent.getAction(), intent.resolveTypeIfNeeded(context.getContentResolver()), intent.getScheme(),
               intent.getData(), intent.getCategories(), "LocalBroadcastManager") >= 0)
            matched.add(receivers.get(i));
      }
      return matched;
   }

   private void deliver(List<BroadcastReceiver> matched, Intent intent)
   {
      for (BroadcastReceiver receiver : matched)
      {
         synchronized (this)
         {
            if (!receivers.contains(receiver))
               continue;
         }
         receiver.onReceive(context, intent);
      }
   }
}
