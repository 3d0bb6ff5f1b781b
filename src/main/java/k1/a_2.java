package k1;

/**
 * An initializer: computes and returns a value.
 */
public interface a_2 {

	Object a();
}
