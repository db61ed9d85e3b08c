/*
 * Gives second names to types used across the package, so code can name a type by the role it
 * plays. TaggedHolder and TaggedStream both name ConnectionCallbackAdapter. Other names cover
 * Android's Menu, the coroutine scope, job, flow and continuation, and Tink's keyset proto, its
 * builder and key access.
 */
package unnamed

import com.google.crypto.tink.SecretKeyAccess
import com.google.crypto.tink.proto.Keyset
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.Flow

typealias TaggedHolder = ConnectionCallbackAdapter
typealias TaggedStream = ConnectionCallbackAdapter
typealias InfoFactory = MessageInfoSource
typealias AuthCallbackTarget = AuthResponseCallback
typealias ApiEndpoint = ToolkitEndpoint
typealias MenuModel = android.view.Menu
typealias BridgeScope = CoroutineScope
typealias BridgeJob = Job
typealias DataFlow = Flow<Any?>
typealias SuspendContinuation = kotlin.coroutines.Continuation<Any?>
typealias KeysetProtoBuilder = Keyset.Builder
typealias KeysetProto = Keyset
typealias KeyMaterialSource = SecretKeyAccess
