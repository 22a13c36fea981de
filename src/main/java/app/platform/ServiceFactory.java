package app.platform;

import app.tunnel.VpnPlatformInterface;

import world.vne.engine.VneVpnService;

public final class ServiceFactory implements c1.a_2 {
    public final int kind;
    public final Object target;

    public ServiceFactory(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object b() {
        Object obj = this.target;
        // Kind 0 sends "userTurnedOff" with no arguments and returns S0.g_2.a. Any other kind
        // builds a new VpnPlatformInterface on every call.
        switch (this.kind) {
            default: {
                VpnPlatformInterface vpnPlatformInterface = new VpnPlatformInterface((VneVpnService) obj);
                return vpnPlatformInterface;
            }
            case 0: {
                I0.a_2 channel = (I0.a_2) obj;

                channel.V("userTurnedOff", null, null);

                return S0.g_2.a;
            }
        }
    }
}
