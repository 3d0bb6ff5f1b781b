package c1;

public abstract class l_2 {

    /**
     * Builds an h_2 with value1 first and value2 second.
     */
    public static final h_2 a(Object value1, Object value2) {
        return new h_2(value1, value2);
    }
    
}
