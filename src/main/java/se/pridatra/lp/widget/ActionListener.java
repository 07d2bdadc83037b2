/*
 * Callback contract that receives a short command id and an optional string parameter.
 */
package se.pridatra.lp.widget;

public interface ActionListener {
	public void onCommand(short id, String param);
}
