// Stand-in for ContentInfoCompat.BuilderCompat (compat.ContentBuilder); what builds a compat.ContentPayload.
package compat

import android.net.Uri
import android.os.Bundle

interface ContentBuilder {
    fun build(): ContentPayload
    fun setExtras(clip: Bundle?)
    fun setLinkUri(linkUri: Uri?)
    fun setFlags(flags: Int)
}
