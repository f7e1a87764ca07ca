// Stand-in for the shrunk build's Function1 (obfuscated functions.OneArgFunction); it is kotlin's (Any?) -> Any?.
package functions

interface OneArgFunction : (Any?) -> Any?
