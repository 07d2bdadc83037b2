/*
 * Declares an empty package-private class with no fields or methods.
 */
package se.pridatra.lp.gui;

class MarkerClass {
}
