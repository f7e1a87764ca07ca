// Stand-in for GMS SignInRequest; an android.os.Parcelable.
package request

import android.os.Parcelable

abstract class SignInRequest : Parcelable
