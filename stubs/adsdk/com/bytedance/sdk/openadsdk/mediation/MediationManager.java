/* Stand-in for the ad SDK's per-ad mediation handle (see TTAdSdk): the shown ecpm and destroy. */
package com.bytedance.sdk.openadsdk.mediation;

public final class MediationManager {

    public static final class EcpmInfo {
        private final String ecpm;

        EcpmInfo(String ecpm) {
            this.ecpm = ecpm;
        }

        public String getEcpm() {
            return ecpm;
        }
    }

    private final EcpmInfo showEcpm;
    private final Runnable onDestroy;

    public MediationManager(String ecpm, Runnable onDestroy) {
        this.showEcpm = new EcpmInfo(ecpm);
        this.onDestroy = onDestroy;
    }

    public EcpmInfo getShowEcpm() {
        return showEcpm;
    }

    public void destroy() {
        onDestroy.run();
    }
}
