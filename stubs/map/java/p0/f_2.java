// Stand-in for Google's map SDK, for running under Robolectric (no tiles or drawing).
package p0;

/** Map-ready callback. */
public interface f_2 { void g(c_2 map); }
