package app.claw;

/** The screen a LoopbackServer reports to; it is always a ClawToolActivity. */
public interface MessageLogger {
}
