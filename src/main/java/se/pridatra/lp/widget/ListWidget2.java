/*
 * Holds an ordered list of objects and one selected index, where -1 means nothing is selected, and
 * steps that index forward or back with optional wrap-around. Each change of selection goes
 * through setSelectedIndex, which also sends command 39 to the screen.
 */
package se.pridatra.lp.widget;

import java.util.Vector;

import se.pridatra.lp.gui.Screen;

// Behaves like a list

public abstract class ListWidget2 extends BaseWidget {
	private Vector items = new Vector();
	private int selected = -1;
	protected BaseWidget detail = null;
	protected boolean wrap = false;
	
	public ListWidget2(Screen s) {
		super(s);
	}
	
	public void addItem(Object o) {
		items.addElement(o);
	}

        public void setItems(Vector v) {
		// Clamps the old index to the new list, giving -1 for an empty one.
		selected = Math.min(selected, v.size()-1);
		items = v;
	}
	
	public void setOwner(BaseWidget w) {
		this.detail = w;
	}
	
	public void setSelectedIndex(int index) {
		// Indexes past the end are clamped to the last entry, while negative ones are stored as
		// given; the command is sent even when the index does not change.
		if (index < items.size()) {
			this.selected = index;
		} else {
			this.selected = items.size()-1;
		}
		screen.onCommand((short) 39, null);
	}
	
	public void select(Object o) {
		int index = items.indexOf(o);
		if (index != -1) {
			setSelectedIndex(index);
		}
	}
	
	public Object findItem(Object o) {
		Object result = null;
		for(int i=0; i<items.size(); i++) {
			Object o2 = items.elementAt(i);
			if (o2.equals(o)) {
				result = o2;
				break;
			}
		}
		return result;
	}
	
	public Object getItem(int index) {
		return items.elementAt(index);
	}
	
	public void clear() {
		items.removeAllElements();
		selected = -1;
	}
		
	public boolean next() {
		boolean res = false;
		
		if (items.size() > 0) {
			if (selected < items.size()-1) {
				setSelectedIndex(selected+1);
				res = true;
			} else if (wrap) {
				setSelectedIndex(0);
				res = true;
			} 
		}
		
		return res;
	}
	
	public boolean previous() {
		boolean res = false;
		
		if (items.size() > 0) {
			// With no selection, both previous() and next() land on the first entry.
			if (selected == -1) {
				setSelectedIndex(0);
				res = true;
			} else if (selected > 0) {
				setSelectedIndex(selected-1);
				res = true;
			} else if (wrap) {
				setSelectedIndex(items.size()-1);
				res = true;
			}
		}
		
		return res;
	} 
	
	public int getCount() {
		return items.size();
	}
	
	public int getSelectedIndex() {
		return selected;
	}
	
	public Object getSelected() {
		return (selected != -1 && items.size() > 0) ? items.elementAt(selected) : null;
	}
}
