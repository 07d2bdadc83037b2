/*
 * Maps an object and its rank to an integer score.
 */
package se.pridatra.lp.util;

public interface Scorer {
	public int score(Object o, int rank);
}
