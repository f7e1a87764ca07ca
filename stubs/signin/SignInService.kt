// Stand-in for GMS sign-in client/proxy types; the proxy hands on to android.os.IBinder.transact with android.os.Parcel.
package signin

import android.os.Binder
import android.os.IBinder
import android.os.IInterface
import android.os.Parcel
import android.os.Parcelable
import com.google.android.gms.tasks.TaskCompletionSource

/** The Api the sign-in client is built for. */
interface SignInApi

/** GmsClient: i() is getService. */
abstract class SignInServiceClient {
    abstract fun i(): IInterface
}

/** GMS BaseProxy over a remote binder. */
open class BaseServiceProxy(private val remote: IBinder, private val descriptor: String) : IInterface {
    override fun asBinder(): IBinder = remote

    fun obtainData(): Parcel = Parcel.obtain().apply { writeInterfaceToken(descriptor) }

    fun transact(code: Int, data: Parcel) {
        val reply = Parcel.obtain()
        try {
            remote.transact(code, data, reply, 0)
            reply.readException()
        } finally {
            data.recycle()
            reply.recycle()
        }
    }
}

class SignInServiceProxy(remote: IBinder) : BaseServiceProxy(remote, "com.google.android.gms.signin.internal.ISignInService")

/** The binder the service answers through; the answer completes [source]. */
class ServiceCallback(@JvmField val source: TaskCompletionSource, @JvmField val kind: Int) : Binder()

object ParcelHelper {
    @JvmField
    val marker: ClassLoader? = ParcelHelper::class.java.classLoader

    @JvmStatic
    fun writeParcelable(parcel: Parcel, value: Parcelable?) {
        if (value == null) {
            parcel.writeInt(0)
        } else {
            parcel.writeInt(1)
            value.writeToParcel(parcel, 0)
        }
    }
}
