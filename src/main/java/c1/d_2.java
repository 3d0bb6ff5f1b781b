package c1;

/**
 * A lazily computed value; see k_2.
 */
public interface d_2 {

	Object getValue();
}
