// Stand-in for EmojiCompat's DefaultEmojiCompatConfig; answers null, as on a device without a downloadable emoji font provider (the host has none).
package app.fonts

import android.content.Context
import app.tasks.FontMetadataLoader

object FontProviders {
    class Config(@JvmField val metadataLoader: FontMetadataLoader)

    @JvmStatic
    fun find(context: Context): Config? = null
}
