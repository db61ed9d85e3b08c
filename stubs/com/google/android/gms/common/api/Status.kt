// Stand-in for the Play services Status class: a result code and its message.
package com.google.android.gms.common.api

class Status(@JvmField val statusCode: Int, @JvmField val statusMessage: String?, c: Any?, d: Any?)
