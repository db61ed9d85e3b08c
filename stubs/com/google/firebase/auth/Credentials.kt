// Stand-in for the auth library's credentials: an identity provider's token, and a phone credential.
package com.google.firebase.auth

class zzc(@JvmField val providerId: String?, @JvmField val idToken: String?)

class PhoneAuthCredential
