/*
 * Click listener whose behaviour is picked by a kind number: it either runs a stored action or
 * clears a DialogHost's dialog field.
 */
package br.com.alvolio.entrega

import android.content.DialogInterface

class DialogClickListener private constructor(private val kind: Int, private val target: Any) : DialogInterface.OnClickListener {
    constructor(action: () -> Unit, kind: Int) : this(kind, action)

    constructor(host: DialogHost) : this(2, host)

    @Suppress("UNCHECKED_CAST")
    override fun onClick(di: DialogInterface?, i: Int) {
        // Kinds 0 and 1 come from the action constructor and call the stored lambda; kind 2 comes
        // from the DialogHost constructor and sets the host's dialog to null.
        when (kind) {
            0, 1 -> (target as () -> Unit)()
            else -> (target as DialogHost).dialog = null
        }
    }
}
