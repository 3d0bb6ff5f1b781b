package c1;

public abstract class TuplesKt {

    /**
     * Builds a Pair with value1 first and value2 second.
     */
    public static final Pair to(Object value1, Object value2) {
        // There is no copying and no null check, so both values may be null.
        return new Pair(value1, value2);
    }
    
}
