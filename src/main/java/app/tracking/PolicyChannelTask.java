/*
 * Handles a policy request from the Flutter channel on a worker thread. It builds the request
 * context, bounds the time budget, asks the policy store to resolve a policy that can be abandoned
 * through the operation handle, and replies with it as JSON. A successful, uncancelled run then
 * posts a permission snapshot refresh to the tracking service. Failures still answer success, and
 * the pending operation entry is dropped in every case.
 */
package app.tracking;

import com.pelnetec.pelnetec_mobile.tracking.PelneTecTrackingService;

import io.flutter.plugin.common.MethodChannel;

import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

// Resolves the tracking policy for a channel call, replies with it and clears the pending operation.
public final class PolicyChannelTask implements Runnable {
    public final TrackingPolicyStore policyStore;
    public final String tenantId;
    public final String employeeId;
    public final String apiBaseUrl;
    public final String accessToken;
    public final Map args;
    public final String operationId;
    public final OperationHandle handle;
    public final MethodChannel.Result result;
    public final TrackingBridge bridge;

    public PolicyChannelTask(TrackingPolicyStore policyStore, String tenantId, String employeeId, String apiBaseUrl, String accessToken, Map args, String operationId, OperationHandle handle, MethodChannel.Result result, TrackingBridge bridge) {
        this.policyStore = policyStore;
        this.tenantId = tenantId;
        this.employeeId = employeeId;
        this.apiBaseUrl = apiBaseUrl;
        this.accessToken = accessToken;
        this.args = args;
        this.operationId = operationId;
        this.handle = handle;
        this.result = result;
        this.bridge = bridge;
    }

    @Override
    public final void run() {
        try {
            try {
                PolicyRequestContext policyRequestContext = new PolicyRequestContext(tenantId, employeeId, apiBaseUrl, accessToken);
                // A missing args map or a non-number budgetMs falls back to 5000.
                Object budget = args != null ? args.get("budgetMs") : null;
                Number number = budget instanceof Number ? (Number) budget : null;
                // Numbers are clamped to 1 to 5000 ms: 12000 becomes 5000, 0 becomes 1, 250 stays
                // 250.
                long budgetMs = number != null ? kotlin.ranges.RangesKt.coerceIn(number.longValue(), 1L, 5000L) : 5000L;
                // The lambda lets resolvePolicy poll the handle's cancelled flag while it works.
                this.result.success(TrackingBridge.toJsonWithPauseReason(this.bridge, policyStore.resolvePolicy(policyRequestContext, null, budgetMs, this.operationId,
                        () -> this.handle.cancelled.get())));
                // After cancellation the reply is still sent, but no refresh is posted; with no
                // running service instance none is posted either.
                if (!this.handle.cancelled.get()) {
                    PelneTecTrackingService pelneTecTrackingService = PelneTecTrackingService.instance;
                    if (pelneTecTrackingService != null) {
                        pelneTecTrackingService.mainHandler.post(new RefreshPermissionSnapshot(pelneTecTrackingService, 5));
                    }
                }
            } catch (Exception e) {
                // Any failure still answers success, using a copy of the current policy labelled
                // policy_channel_failure, so the caller always gets a policy.
                this.result.success(TrackingBridge.toJsonWithPauseReason(this.bridge, this.policyStore.currentPolicy.copy(this.policyStore.currentPolicy.getPolicy(), this.policyStore.currentPolicy.getDocument(), this.policyStore.currentPolicy.getEtag(), this.policyStore.currentPolicy.getLastPolicyCheckAtMs(), "policy_channel_failure")));
            }
        } finally {
            if (this.operationId != null) {
                // The two-argument remove drops the entry only while it still maps to this handle,
                // so a newer operation under the same id stays registered.
                this.bridge.operationsById.remove(this.operationId, this.handle);
            }
        }
    }
}
