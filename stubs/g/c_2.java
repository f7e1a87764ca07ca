// Stand-in for AppCompat's AlertController.AlertParams (g.c_2, also compat.AlertParams); holds what b0.b_2 hands on to android.app.AlertDialog.Builder.
package g;

import android.content.DialogInterface;
import android.view.View;

public class c_2 {
    /** Title. */
    public CharSequence d;
    /** Message. */
    public CharSequence f;
    /** Custom view. */
    public View p;
    public CharSequence[] items;
    public DialogInterface.OnClickListener itemsListener;

    public CharSequence getTitle() { return d; }

    public void setTitle(CharSequence title) { d = title; }

    public CharSequence getMessage() { return f; }

    public void setMessage(CharSequence message) { f = message; }
}
