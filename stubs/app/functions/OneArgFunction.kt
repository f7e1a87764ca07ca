// Stand-in for Function1 under a second name (app.functions.OneArgFunction); a typealias of functions.OneArgFunction.
package app.functions

typealias OneArgFunction = functions.OneArgFunction
