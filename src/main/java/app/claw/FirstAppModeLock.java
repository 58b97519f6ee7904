package app.claw;

/** Guards the "wishware_first_app_mode" preferences across threads. */
public final class FirstAppModeLock {
    public static final Object lock = new Object();
}
