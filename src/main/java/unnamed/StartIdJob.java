/* Executor jobs that carry a start id: kind 1 is a revoke, kind 2 a disconnect; both stop fully. */
package unnamed;

import com.garmeza.app.vpn.BpVpnService;

public final class StartIdJob implements ServiceTask {
    public final BpVpnService service;
    public final int startId;
    public final int kind;

    public StartIdJob(BpVpnService service, int startId, int kind) {
        this.service = service;
        this.startId = startId;
        this.kind = kind;
    }

    @Override
    public Object invoke() {
        if (kind == 1) {
            AppUtils.log(service, "VPN permission revoked");
        } else if (kind != 2) {
            Errors.noBranchMatched();
        }
        service.disconnect(startId);
        return Done.INSTANCE;
    }
}
