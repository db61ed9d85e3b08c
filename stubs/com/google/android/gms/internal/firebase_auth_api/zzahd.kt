// Stand-in for the auth library's token response: refresh token, id token, lifetime and time issued.
package com.google.android.gms.internal.firebase_auth_api

import org.json.JSONObject
import unnamed.JsonResponse

class zzahd() : JsonResponse {
    @JvmField var a: String? = null
    @JvmField var b: String? = null
    @JvmField var expiresIn: Long? = null
    @JvmField var issuedAt: Long = System.currentTimeMillis()

    constructor(refresh: String?, idToken: String?, expiresIn: Long?) : this() {
        a = refresh
        b = idToken
        this.expiresIn = expiresIn
    }

    // Still valid for five more minutes
    fun zzg(): Boolean = issuedAt + (expiresIn ?: 0L) * 1000 > System.currentTimeMillis() + 300000

    override fun fromJson(json: JSONObject) {
        a = json.optString("refresh_token")
        b = json.optString("access_token")
        expiresIn = json.optLong("expires_in")
        issuedAt = json.optLong("issued_at", System.currentTimeMillis())
    }

    companion object {
        @JvmStatic
        fun x(json: String): zzahd = zzahd().apply { fromJson(JSONObject(json)) }
    }
}
