/*
 * Declares a single method, count(), which returns an int; each implementer gives it its own
 * meaning.
 */
package se.pridatra.lp.util;

public interface Countable {

	int count();
	
}
