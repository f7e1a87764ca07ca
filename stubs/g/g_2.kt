// Stand-in for AppCompat's AlertDialog (obfuscated g.g_2); it is an android.app.AlertDialog (b0.b_2 fills it).
package g

import android.app.AlertDialog
import android.content.Context

class g_2(context: Context) : AlertDialog(context)
