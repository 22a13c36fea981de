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
        // Kind 0 sends "userTurnedOff" with no arguments and returns Unit.INSTANCE. Any other kind
        // builds a new VpnPlatformInterface on every call.
        switch (this.kind) {
            default: {
                return new VpnPlatformInterface((VneVpnService) target);
            }
            case 0: {
                PlatformChannel channel = (PlatformChannel) target;

                channel.invokeMethod("userTurnedOff", null, null);

                return Unit.INSTANCE;
            }
        }
    }
}
