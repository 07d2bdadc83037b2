/*
 * Represents one timer entry, holding a fire time, a message id and a target, and chained through
 * next; fire hands the id to the target.
 */
package se.pridatra.lp.gui;

import se.pridatra.lp.com.ResponseHandler;

public class ScheduledEvent {
	long time;
	private final TimerThread owner;
	ScheduledEvent next;
	short messageId;
	ResponseHandler target;

	ScheduledEvent(TimerThread owner, long time, short messageId, ResponseHandler target) {
		this.owner = owner;
		this.time =0;
		this.next = null;
		this.messageId = 0;
		this.target = null;
		this.time = time;
		this.messageId = messageId;
		this.target = target;
	}
	void fire() {
		target.onCommand(messageId, null);
	}
}
