package app.platform;

import app.tunnel.VpnPlatformInterface;

import channels.PlatformChannel;

import kotlin.Unit;
import kotlin.jvm.functions.Function0;

import world.vne.engine.VneVpnService;

public final class ServiceFactory implements Function0<Object> {
    public final int kind;
    public final Object target;

    public ServiceFactory(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final Object invoke() {
        Object obj = this.target;
        // Kind 0 sends "userTurnedOff" with no arguments and returns Unit.INSTANCE. Any other kind
        // builds a new VpnPlatformInterface on every call.
        switch (this.kind) {
            default: {
                VpnPlatformInterface vpnPlatformInterface = new VpnPlatformInterface((VneVpnService) obj);
                return vpnPlatformInterface;
            }
            case 0: {
                PlatformChannel channel = (PlatformChannel) obj;

                channel.invokeMethod("userTurnedOff", null, null);

                return Unit.INSTANCE;
            }
        }
    }
}
