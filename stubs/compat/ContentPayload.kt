// Stand-in for ContentInfoCompat (compat.ContentPayload) over its Compat31Impl (compat.PlatformContent), which wraps android.view.ContentInfo.
package compat

import android.view.ContentInfo

class ContentPayload(@JvmField val compat: PlatformContent)

class PlatformContent(@JvmField val wrapped: ContentInfo)
