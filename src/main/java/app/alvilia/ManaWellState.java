/*
 * Computes a daily well figure from an earned cap and the current balance, returning an immutable
 * snapshot of cap, day, accrued amount, residual and balance. advance either starts fresh,
 * rounding the balance up toward the next multiple of the top-up step, or carries the previous
 * accrued amount forward less what was spent since then. The result always has accrued between 0
 * and min(earnedCap, MIN_USAGE_TOP_UP), and residual equals cap minus accrued.
 */
package app.alvilia;

public final class ManaWellState {
    private static final long MIN_USAGE_TOP_UP = 2000L;

    public final long cap;
    public final String day;
    public final long accrued;
    public final long residual;
    public final long balance;

    public ManaWellState(long cap, String day, long accrued, long residual, long balance) {
        this.cap = cap;
        this.day = day;
        this.accrued = accrued;
        this.residual = residual;
        this.balance = balance;
    }

    public static ManaWellState advance(
            boolean initialized,
            String previousDay,
            long previousResidual,
            long previousAccrued,
            long earnedCap,
            String currentDay,
            long balance) {
        // Bad caller input is rejected outright, while bad saved state below only forces a fresh
        // start.
        if (earnedCap < 0 || !currentDay.matches("\\d{4}-\\d{2}-\\d{2}") || balance < 0) {
            throw new IllegalArgumentException("Invalid mana well values");
        }
        long accrued;
        if (!initialized
                || previousDay == null
                || !previousDay.matches("\\d{4}-\\d{2}-\\d{2}")
                || previousResidual < 0
                || previousAccrued < 0
                || previousAccrued > MIN_USAGE_TOP_UP
                || previousAccrued > earnedCap) {
            if (earnedCap == 0) {
                accrued = 0;
            } else {
                // Fresh start example: cap 5000 and balance 4500 give remainder 500, so accrued is
                // min(5000, 1500) = 1500; balance 4000 gives remainder 0 and a full 2000.
                long remainder = balance % MIN_USAGE_TOP_UP;
                accrued = Math.min(
                        earnedCap,
                        remainder == 0 ? MIN_USAGE_TOP_UP : MIN_USAGE_TOP_UP - remainder);
            }
        } else {
            // On the same day only growth over previousResidual counts, e.g. residual 1000 and
            // balance 1300 give 300, so an accrued 800 becomes 500; on a new day the whole balance
            // counts as spent.
            long spentSincePrevious = currentDay.equals(previousDay)
                    ? Math.max(0, balance - previousResidual)
                    : balance;
            long consumedWell = Math.max(0, previousAccrued - spentSincePrevious);
            accrued = consumedWell;
        }
        accrued = Math.min(Math.min(accrued, MIN_USAGE_TOP_UP), earnedCap);
        return new ManaWellState(earnedCap, currentDay, accrued, earnedCap - accrued, balance);
    }

}
