package c1;

abstract class f_2 {
    /**
     * The null lock argument makes the new k_2 synchronize on itself.
     */
    public static d_2 a(k1.a_2 initializer) {
        l1.f_2.e(initializer, "initializer");
        return new k_2(initializer, null);
    }
}
