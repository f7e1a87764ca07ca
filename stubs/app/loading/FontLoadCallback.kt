// Stand-in for EmojiCompat's MetadataRepoLoaderCallback; only onFailed is used.
package app.loading

/**
 * MetadataRepoLoaderCallback also has onLoaded; this has only onFailed.
 */
interface FontLoadCallback {
    fun onFailed(throwable: Throwable)
}
