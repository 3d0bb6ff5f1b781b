package l1;

/**
 * Marks the extra synthetic constructors; only ever passed as null.
 */
public final class d_2 {
}
