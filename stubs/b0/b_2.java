// Stand-in for AppCompat's AlertDialog.Builder (b0.b_2, also alerts.AlertBuilder); fills a g.g_2 (android.app.AlertDialog) through its public setters.
package b0;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.widget.ArrayAdapter;
import android.widget.ListView;

public class b_2 {
    private final Context context;
    /** The params (g.c_2 = compat.AlertParams). */
    public final g.c_2 b = new g.c_2();
    private CharSequence positiveText, negativeText;
    private DialogInterface.OnClickListener positiveListener, negativeListener;

    public b_2(Context context) { this.context = context; }

    public g.c_2 getParams() { return b; }

    /** Positive button. */
    public b_2 c(CharSequence text, DialogInterface.OnClickListener listener) {
        positiveText = text;
        positiveListener = listener;
        return this;
    }

    /** Negative button. */
    public b_2 b(CharSequence text, DialogInterface.OnClickListener listener) {
        negativeText = text;
        negativeListener = listener;
        return this;
    }

    public b_2 setPositiveButton(CharSequence text, DialogInterface.OnClickListener listener) { return c(text, listener); }

    public b_2 setNegativeButton(CharSequence text, DialogInterface.OnClickListener listener) { return b(text, listener); }

    /** Create. */
    public g.g_2 a() {
        g.g_2 dialog = new g.g_2(context);
        dialog.setTitle(b.d);
        if (b.f != null) dialog.setMessage(b.f);
        if (b.p != null) dialog.setView(b.p);
        if (b.items != null) {
            // A list of items, as AlertDialog.Builder.setItems shows it: a click answers the listener and dismisses.
            ListView list = new ListView(context);
            list.setAdapter(new ArrayAdapter<>(context, android.R.layout.select_dialog_item, b.items));
            list.setOnItemClickListener((parent, view, position, id) -> {
                if (b.itemsListener != null) b.itemsListener.onClick(dialog, position);
                dialog.dismiss();
            });
            dialog.setView(list);
        }
        if (positiveText != null) dialog.setButton(AlertDialog.BUTTON_POSITIVE, positiveText, positiveListener);
        if (negativeText != null) dialog.setButton(AlertDialog.BUTTON_NEGATIVE, negativeText, negativeListener);
        return dialog;
    }

    public g.g_2 create() { return a(); }
}
