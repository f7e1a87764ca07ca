// Stand-in for EmojiCompat's default-config font loader; holds the android Context the config is looked up with.
package app.util

import android.content.Context

class EmojiFontLoader(@JvmField val context: Context)
