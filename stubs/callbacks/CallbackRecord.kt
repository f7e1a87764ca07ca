// Stand-in for ActivityResultRegistry's CallbackAndContract (callbacks.CallbackRecord) and a callback marker interface (callbacks.CallbackTarget).
package callbacks

import results.ResultListener

class CallbackRecord(@JvmField val callback: ResultListener?)

interface CallbackTarget
