/*
 * Wraps MainActivity.applyTheme with "dark" as a no-argument function returning Unit.
 */
package br.com.alvolio.entrega

/** Aplica o tema escuro. */
class MainDarkThemeAction(private val activity: MainActivity) : () -> Any {
    override fun invoke(): Any {
        MainActivity.applyTheme(activity, "dark")
        return Unit
    }
}
