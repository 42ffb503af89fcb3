/*
 * Wraps one int that is fixed at construction.
 */
package unnamed;

public final class ValueHolder {

    ValueHolder(int v) {
        this.value = v;
    }

    public final int value;

}
