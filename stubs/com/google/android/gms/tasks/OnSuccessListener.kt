// Stand-in for GMS OnSuccessListener and OnFailureListener; told a task's result or failure.
package com.google.android.gms.tasks

fun interface OnSuccessListener<TResult> {
    fun onSuccess(result: TResult?)
}

fun interface OnFailureListener {
    fun onFailure(exception: Exception)
}
