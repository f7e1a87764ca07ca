// Stand-in for kotlin.jvm.internal.FunctionReferenceImpl under an obfuscated name (kotlin.jvm.internal.h); it is that class.
package kotlin.jvm.internal;

public class h extends FunctionReferenceImpl {
    public h(int arity, Object receiver, Class owner, String name, String signature, int flags) {
        super(arity, receiver, owner, name, signature, flags);
    }
}
