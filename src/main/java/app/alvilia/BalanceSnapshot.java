/*
 * Immutable result of a balance fetch: the balance, the amount spent on the usage day, and that
 * day string.
 */
package app.alvilia;

public final class BalanceSnapshot {
    public final long balance;
    public final String usageDay;
    public final long spentToday;

    public BalanceSnapshot(long balance, long spentToday, String usageDay) {
        this.balance = balance;
        this.usageDay = usageDay;
        this.spentToday = spentToday;
    }
}
