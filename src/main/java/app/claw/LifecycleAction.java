/*
 * Names three lifecycle actions, start, stop and restart, as constants.
 */
package app.claw;

public enum LifecycleAction {
    START,
    STOP,
    RESTART
}
