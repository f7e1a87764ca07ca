// Stand-in for kotlin.enums.EnumEntries under an obfuscated name (z1.a_2); a List handing on to the stdlib EnumEntries it wraps.
package z1

import kotlin.enums.EnumEntries

class a_2<E : Enum<E>>(entries: EnumEntries<E>) : List<E> by entries
