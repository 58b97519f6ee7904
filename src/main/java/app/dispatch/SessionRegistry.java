package app.dispatch;

/** Held by LocalWsClient; no member of it is used. */
public final class SessionRegistry {
}
