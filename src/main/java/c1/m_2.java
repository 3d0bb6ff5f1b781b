package c1;

public final class m_2 {
	/**
	 * Single shared marker instance, compared by reference only.
	 */
	public static final m_2 a = new m_2();

	private m_2() {
	}
}
