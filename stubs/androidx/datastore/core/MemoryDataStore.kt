// Stand-in for an AndroidX DataStore: keeps its value in memory and applies one update at a time.
package androidx.datastore.core

import kotlin.coroutines.intrinsics.COROUTINE_SUSPENDED
import kotlin.coroutines.startCoroutine
import kotlin.jvm.functions.Function2
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import unnamed.DataFlow
import unnamed.DataStoreContract
import unnamed.SuspendContinuation

/**
 * This starts from the given value, not from storage, so DataStore's read and corruption errors
 * never occur.
 */
class MemoryDataStore(initial: Any?) : DataStoreContract {
    private val state = MutableStateFlow(initial)
    private val mutex = Mutex()

    override fun getData(): DataFlow = state

    override fun updateData(transform: Function2<*, *, *>, continuation: SuspendContinuation): Any? {
        val suspendTransform = transform as suspend (Any?) -> Any?
        val update: suspend () -> Any? = { mutex.withLock { suspendTransform(state.value).also { state.value = it } } }
        update.startCoroutine(continuation)
        return COROUTINE_SUSPENDED
    }
}
