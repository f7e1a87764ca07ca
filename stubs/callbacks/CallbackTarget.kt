// Stand-in for a callback marker interface (callbacks.CallbackTarget).
package callbacks

interface CallbackTarget
