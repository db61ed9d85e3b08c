// Stand-in for the auth library's token response: refresh token, id token, lifetime and time issued.
package com.google.android.gms.internal.firebase_auth_api

import org.json.JSONObject
import unnamed.JsonResponse

class zzahd() : JsonResponse {
    @JvmField var refreshToken: String? = null
    @JvmField var idToken: String? = null
    @JvmField var expiresIn: Long? = null
    @JvmField var issuedAt: Long = System.currentTimeMillis()

    constructor(refreshToken: String?, idToken: String?, expiresIn: Long?) : this() {
        this.refreshToken = refreshToken
        this.idToken = idToken
        this.expiresIn = expiresIn
    }

    // Still valid for five more minutes
    fun zzg(): Boolean = issuedAt + (expiresIn ?: 0L) * 1000 > System.currentTimeMillis() + 300000

    override fun fromJson(json: JSONObject) {
        refreshToken = json.optString("refresh_token")
        idToken = json.optString("access_token")
        expiresIn = json.optLong("expires_in")
        issuedAt = json.optLong("issued_at", System.currentTimeMillis())
    }

    companion object {
        @JvmStatic
        fun parse(json: String): zzahd = zzahd().apply { fromJson(JSONObject(json)) }
    }
}
