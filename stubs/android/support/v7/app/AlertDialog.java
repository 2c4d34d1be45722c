// Stand-in for the support library's AlertDialog and its builder: setView, setMessage and create,
// and under the short names the code calls, a() cancelable, a(listener) OK button and
// b(listener) Cancel button. It hands on to the framework's android.app.AlertDialog.
package android.support.v7.app;

import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

public class AlertDialog extends android.app.AlertDialog
{
   protected AlertDialog(Context context)
   {
      super(context);
   }

   public static class Builder
   {
      private final Context context;
      private boolean cancelable;
      private View view;
      private CharSequence message;
      private DialogInterface.OnClickListener positive;
      private DialogInterface.OnClickListener negative;
      private DialogInterface.OnCancelListener cancelListener;

      public Builder(Context context)
      {
         this.context = context;
      }

      public Builder a()
      {
         cancelable = true;
         return this;
      }

      public Builder setView(View view)
      {
         this.view = view;
         return this;
      }

      public Builder a(DialogInterface.OnClickListener listener)
      {
         positive = listener;
         return this;
      }

      public Builder b(DialogInterface.OnClickListener listener)
      {
         negative = listener;
         return this;
      }

      public Builder setMessage(CharSequence message)
      {
         this.message = message;
         return this;
      }

      public Builder setOnCancelListener(DialogInterface.OnCancelListener listener)
      {
         cancelListener = listener;
         return this;
      }

      public AlertDialog create()
      {
         AlertDialog dialog = new AlertDialog(context);
         // Dialogs here are not cancelable unless a() was called or a cancel listener set, while
         // the support library's builder makes dialogs cancelable by default.
         dialog.setCancelable(cancelable || cancelListener != null);
         if (view != null)
            dialog.setView(view);
         if (message != null)
            dialog.setMessage(message);
         if (positive != null)
            dialog.setButton(BUTTON_POSITIVE, context.getString(android.R.string.ok), positive);
         if (negative != null)
            dialog.setButton(BUTTON_NEGATIVE, context.getString(android.R.string.cancel), negative);
         dialog.setOnCancelListener(cancelListener);
         return dialog;
      }
   }
}
