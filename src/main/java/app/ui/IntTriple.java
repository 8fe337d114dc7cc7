/*
 * Mutable holder for three public ints, with no behavior of its own.
 */
package app.ui;

public final class IntTriple {
    public int first;
    public int second;
    public int third;
}
