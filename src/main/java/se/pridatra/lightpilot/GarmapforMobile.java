/*
 * Lightpilot subclass that adds no members and inherits all its behaviour.
 */
package se.pridatra.lightpilot;

public class GarmapforMobile extends Lightpilot {

}
