// Stand-in for GMS GoogleSignInOptions: b(json) (fromJsonString) hands on to org.json.JSONObject.
package com.google.android.gms.auth.api.signin

import org.json.JSONObject

object GoogleSignInOptions {
    /**
     * Returns the JSONObject; fromJsonString returns GoogleSignInOptions, or null for empty input.
     */
    @JvmStatic
    fun b(json: String): JSONObject = JSONObject(json)
}
