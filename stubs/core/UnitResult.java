// Stand-in for kotlin.Unit under an obfuscated name (core.UnitResult); both fields hand on to kotlin.Unit.INSTANCE.
package core;

public final class UnitResult {
    public static final kotlin.Unit INSTANCE = kotlin.Unit.INSTANCE;
    public static final kotlin.Unit value = kotlin.Unit.INSTANCE;

    private UnitResult() { }
}
