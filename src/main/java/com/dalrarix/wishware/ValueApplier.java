/*
 * Declares one operation that applies a pending value and may fail with IOException, as
 * `ConfigFieldApplier` does when parsing fails.
 */
package com.dalrarix.wishware;

import java.io.IOException;

public interface ValueApplier {

    void apply() throws IOException;

}
