/*
 * Pairs a mutable text label with an enabled flag that is set only at construction; the flag is
 * read through isEnabled or the package-level static readEnabled.
 */
package se.pridatra.lp.util;

public class LabeledFlag {

	private String label;
	private boolean enabled;

	public LabeledFlag(String label, boolean enabled) {
		this.label = label;
		this.enabled = enabled;
	}
	
	static boolean readEnabled(LabeledFlag k){
		return k.enabled;
	}
	
	public String getLabel() {
		return label;
	}
	
	public void setLabel(String l) {
		label = l;
		
	}
	
	public boolean isEnabled(){
		return enabled;
	}

}
