package se.pridatra.lp.gui;

import se.pridatra.lp.com.ResponseHandler;

/**
 * Hands the number entered for a call (command 24) to its screen on a thread of its own, so the
 * platform request that dials does not hold up the event thread.
 */
public class MessageThread extends Thread {
    private ResponseHandler owner = null;
    private String data = null;

    public MessageThread(ResponseHandler owner, String data) {
        this.owner = owner;
        this.data = data;
    }

    @Override
    public void run() {
        owner.onCommand((short) 24, data);
    }
}
