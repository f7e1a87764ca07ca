// Stand-in for the shrunk build's Function0 (obfuscated functions.NoArgFunction); it is kotlin's () -> Any?.
package functions

interface NoArgFunction : () -> Any?
