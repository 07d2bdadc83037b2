/*
 * Thread that only runs initApp on the Lightpilot it was given.
 */
package se.pridatra.lightpilot;

class UpdateThread extends Thread {
    private final Lightpilot lightpilot;
    
    UpdateThread(Lightpilot lightpilot) {
        this.lightpilot = lightpilot;
    }
    
    @Override
    public void run() {
        lightpilot.initApp();
    }      
}
