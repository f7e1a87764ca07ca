package core

/**
 * A version number stored as one integer and compared by that integer.
 */
class VersionConstants : Comparable<VersionConstants> {
    // 2.0.21 encoded as (major shl 16) + (minor shl 8) + patch.
    @JvmField
    val version: Int = 131093

    /**
     * The version is always 131093, so every instance compares equal.
     */
    override operator fun compareTo(other: VersionConstants): Int = version - other.version

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        val otherVersion = other as? VersionConstants ?: return false
        return version == otherVersion.version
    }

    override fun hashCode(): Int = version

    /**
     * This must match the version field's encoding.
     */
    override fun toString(): String = "2.0.21"

    companion object {
        @JvmField
        val CURRENT = VersionConstants()
    }
}
