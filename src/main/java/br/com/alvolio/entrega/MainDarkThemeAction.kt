package br.com.alvolio.entrega

import functions.NoArgFunction
import core.UnitResult

/** Aplica o tema escuro. */
class MainDarkThemeAction(private val activity: MainActivity) : NoArgFunction {
    override fun invoke(): Any {
        // Applies the "dark" theme to this activity and always returns the unit result.
        MainActivity.applyTheme(activity, "dark")
        return UnitResult.INSTANCE
    }
}
