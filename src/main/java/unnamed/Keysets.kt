/*
 * Holds what a keyset manager needs and wraps a Tink KeysetHandle. KeyHandle.fromKeyset turns a
 * keyset proto into a handle through Tink's cleartext path, which uses the key material as given.
 */
package unnamed

import android.content.Context
import com.google.crypto.tink.CleartextKeysetHandle
import com.google.crypto.tink.KeysetHandle

class KeysetManagerBuilder(
    @JvmField val context: Context,
    @JvmField val keysetName: String?,
    @JvmField val prefFileName: String?,
    @JvmField val keysetManager: ConnectionCallbackAdapter
)

class KeyHandle(@JvmField val handle: KeysetHandle) {
    companion object {
        @JvmStatic
        fun fromKeyset(keyset: KeysetProto): KeyHandle = KeyHandle(CleartextKeysetHandle.fromKeyset(keyset))
    }
}
