package app.claw;

/**
 * What stopGatewayForUpdate found before stopping the gateway: the supervision state, which
 * decides whether the supervisor is restarted afterwards.
 */
public final class GatewayPause {
    public final SupervisionState state;

    public GatewayPause(SupervisionState state) {
        this.state = state;
    }
}
