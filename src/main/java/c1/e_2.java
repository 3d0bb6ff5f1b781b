package c1;

public abstract class e_2 extends g_2 {
    /**
     * Builds a lazily computed value from the initializer; see k_2 for the locking rules.
     */
    public static d_2 a(k1.a_2 initializer) {
        return f_2.a(initializer);
    }
}
