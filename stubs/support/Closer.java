// Stand-in for the stdlib's enumEntries(values) under an obfuscated name (support.Closer.entriesOf); hands on to kotlin.enums.EnumEntriesKt.
package support;

import kotlin.enums.EnumEntriesKt;

public final class Closer {
    private Closer() { }

    public static <E extends Enum<E>> z1.a_2<E> entriesOf(E[] values) {
        return new z1.a_2<>(EnumEntriesKt.enumEntries(values));
    }
}
