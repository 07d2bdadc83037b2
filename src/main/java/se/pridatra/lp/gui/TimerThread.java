package se.pridatra.lp.gui;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lp.com.ResponseHandler;

/**
 * The timer thread is used to schedule actions to be performed later.
 */
public class TimerThread extends Thread {
 
    /** Queued events in chronological order */
    private ScheduledEvent head = null;

    /** If true the timer should shut down */
    private boolean stopped = false;

    /**
     * Constructor. Start the timer thread
     */
    public TimerThread() {
        // The thread runs as soon as the timer is constructed.
        start();
    }

    /**
     * Insert a event in the queue in chronological order
     * 
     * @param event
     *            The event to timer thread to execute
     */
    private void insert(ScheduledEvent event) {
        // head and every next link are guarded by this object's monitor.
        synchronized (this) {
            // Strict comparisons put an event after others with the same time, so equal times fire
            // in insertion order. Only a new head needs notify, because only an earlier deadline
            // shortens the run loop's wait.
            if ((head == null) || (head.time > event.time)) {
                event.next = head;
                head = event;
                notify();
            } else {
                ScheduledEvent current = head;
                // If the timer has stopped, the loop ends and the event is dropped.
                while (!stopped) {
                    if ((current.next == null)
                            || (current.next.time > event.time)) {
                        event.next = current.next;
                        current.next = event;
                        return;
                    }
                    current = current.next;
                }
            }
        }
        return;
    }

    /**
     * Remove the first queued event for the target and message.
     * 
     * @param target
     *            The target of the event
     * @param messageId
     *            The message of the event
     * @return The removed event, or null if none was queued
     */
    public ScheduledEvent cancel(ResponseHandler target, short messageId) {
        synchronized (this) {
            ScheduledEvent prev;
            if (head == null) {
                return null;
            }
            // Only the first match is removed, and target is compared by identity, so each queued
            // copy needs its own cancel.
            if (head.messageId == messageId
                    && head.target == target) {
                prev = head;
                head = head.next;
                return prev;
            } else {
                prev = head;
            }
            ScheduledEvent current = prev;
            while ((current = current.next) != null) {
                if (current.messageId == messageId
                        && current.target == target) {
                    prev.next = current.next;
                    return current;
                }
                prev = current;
            }
            return null;
        }
    }

    /**
     * Stop the timer thread
     */
    public void shutdown() {
        // Setting stopped and notifying wakes a run loop that waits without a deadline.
        synchronized (this) {
            stopped = true;
            notify();
        }
    }

    /**
     * Schedule a event to be triggered in a given time.
     * 
     * @param delay
     *            The millis from now
     * @param messageId
     *            The message to send to the target
     * @param target
     *            The target who is to get the event
     */
    public void schedule(long delay, short messageId, ResponseHandler target) {
        // The deadline is absolute, so a zero or negative delay fires on the next pass.
        long when = System.currentTimeMillis() + delay;
        ScheduledEvent event = new ScheduledEvent(this, when, messageId, target);
        insert(event);
    }

    @Override
    public void run() {
        try {
            while (!stopped) {
                ScheduledEvent event = null;
                synchronized (this) {
                    if (head != null) {
                        long wait = head.time - System.currentTimeMillis();
                        if (wait > 0) {
                            wait(wait);                
                            // The wait can end early, on a notify for a new head or spuriously, so
                            // the head's time is checked again. Otherwise the loop recomputes the
                            // wait.
                            if ((head != null)
                                    && (System.currentTimeMillis() >= head.time)) {
                                event = head;
                                head = head.next;
                            }
                        } else {
                            event = head;
                            head = head.next;
                        }
                    } else if (!stopped) {
                        wait();                    
                    }
                }
                if (event != null) {
                    try {
                        // Fired outside the lock so a slow handler does not block schedule or
                        // cancel.
                        event.fire();
                    } catch (Throwable e) {
                        Lightpilot.logError("timer", e);
                    }
                }
            }
        } catch (Throwable t) {}
    }
}
