package se.pridatra.lp.com;

/**
 * Reads a request's stream to the end on its own thread, then releases the request even if reading
 * throws.
 */
class StreamDrainer extends Thread {
	private final Request reference;
	
	StreamDrainer(Request src) {
		this.reference = src;		
	}
	
	public void run() {
    	// Read the rest of the stream
		int job = 0;
		try {
			while (Request.getStream(this.reference) != null && Request.getStream(this.reference).read() != -1) {
				// Yields after every 100 bytes so draining does not hog the CPU.
				if (job == 100) {
					Thread.yield();
					job = 0;
				}
				job++;
			}
			// Stream is complete 
			// Collect inuse garbage
			System.gc();
    	} catch (Exception e) {}
		Request.release(this.reference);				
    }
}
