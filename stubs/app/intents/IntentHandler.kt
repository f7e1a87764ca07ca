// Stand-in for Firebase's EnhancedIntentService.handleIntent; an interface over android.content.Intent.
package app.intents

import android.content.Intent

fun interface IntentHandler {
    fun handleIntent(intent: Intent)
}
