// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package p0;

/** UI settings: the toggles are only stored, since nothing is drawn. */
public final class i_2 {
    private boolean a;
    private boolean b;
    private boolean c;
    private boolean d;

    i_2() { }

    public void a(boolean enabled) { a = enabled; }
    public void b(boolean enabled) { b = enabled; }
    public void c(boolean enabled) { c = enabled; }
    public void d(boolean enabled) { d = enabled; }
}
