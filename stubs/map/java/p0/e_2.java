// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package p0;

/** Told which renderer the map uses. */
public interface e_2 { void h(d_2.a_2 renderer); }
