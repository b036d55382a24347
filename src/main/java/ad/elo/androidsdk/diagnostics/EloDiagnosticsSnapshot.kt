/*
 * A point-in-time copy of the SDK's diagnostics: version, state, the recent ad operations with
 * their server request ids and captured payloads, and the recent tracking attempts.
 * DiagnosticsOperation marks the coroutine of one ad operation so the adapter can tie what it
 * records to it.
 */
package ad.elo.androidsdk.diagnostics

import kotlin.coroutines.AbstractCoroutineContextElement
import kotlin.coroutines.CoroutineContext

data class EloDiagnosticsSnapshot(
    val sdkVersion: String,
    val isDisabled: Boolean,
    val configurationIssueCount: Int,
    val requestPayloadCaptureEnabled: Boolean,
    val operations: List<Operation>,
    val trackingEntries: List<EloTrackingDiagnosticsEntry>,
) {
    /** One ad operation; the payloads are present only while capture was enabled. */
    data class Operation(
        val operationId: String,
        val startedAtEpochMs: Long,
        val serverRequestId: String? = null,
        val requestPayload: String? = null,
        val responsePayload: String? = null,
    )
}

internal class DiagnosticsOperation(val operationId: String) : AbstractCoroutineContextElement(Key) {
    companion object Key : CoroutineContext.Key<DiagnosticsOperation>
}
