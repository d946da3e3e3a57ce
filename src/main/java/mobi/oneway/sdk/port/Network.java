package mobi.oneway.sdk.port;

/** A port registered by init; OneWay's web ad unit (not part of this build) would drive it. */
public final class Network {
    private Network() {
    }
}
