/*
 * Mutable bundle of a start, end, step and enabled flag, each with a getter and a setter; nothing
 * here checks that start, end and step are consistent with one another.
 */
package se.pridatra.lp.widget;

class Range {
	
	private int start, end, step;
	private boolean enabled;
	
	public Range(int start, int end, int step, boolean enabled) {
		this.start = start;
		this.end = end;
		this.step = step;
		this.enabled = enabled; 
	}
	
	public int getStart() {
		return start;
	}
	
	public void setEnd(int end) {
		this.end = end;
	}
	
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}
	
	public int getEnd() {
		return end;
	}
	
	public void setStep(int step) {
		this.step = step;
	}
	
	public void setStart(int start) {
		this.start = start;
	}
	
	public boolean isEnabled() {
		return enabled;
	}
	
	public int getStep() {
		return step;
	}
}
