/*
 * Immutable pair of a name and a value, stored as given.
 */
package app.claw;

public final class NamedPair {
        public final String name;
        public final String value;
        public NamedPair(String name, String value) {
            this.name = name;
            this.value = value;
        }
    }
