/*
 * Immutable holder for two ints, read through static accessors that take the pair as their
 * argument.
 */
package se.pridatra.lp.widget;

class Pair {
	
	private int first;
	private int second;
	
	public Pair(int first, int second) {
		this.first = first;
		this.second = second;
	}
	
	static int getFirst(Pair pair) {
		return pair.first;
	}

	static int getSecond(Pair pair) {
		return pair.second;
	}
}
