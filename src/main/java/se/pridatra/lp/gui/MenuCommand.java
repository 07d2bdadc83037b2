/*
 * An lcdui Command that also carries menu data: an application command id, icon name, hint,
 * enabled flag, optional child commands with a depth, and selection state. Every public
 * constructor makes an ITEM command with priority 2. The private one lets createCommand pick the
 * type and priority. createMenu builds one nested menu whose children depend on its int argument,
 * on the navigator's route and tracking state, and on the JourneyFormPage connection and refresh
 * flags.
 */
package se.pridatra.lp.gui;

import java.util.Vector;

import javax.microedition.lcdui.Command;

import se.pridatra.lightpilot.Lightpilot;
import se.pridatra.lightpilot.Navigator;
import se.pridatra.lightpilot.StringTable;
import se.pridatra.lightpilot.Theme;

public final class MenuCommand extends Command {

	public short commandId = 0;
	public String iconName = Theme.placeholderQ;
	public String hint = null;
	public boolean enabled = true;
	/**
	 * Only the six-argument constructor sets subItems and depth; the other constructors leave them
	 * null and 0.
	 */
	public Vector subItems = null;
	public int depth = 0;
	/**
	 * setSelected raises modified together with the new selected value, so a reader can tell a
	 * changed selection apart from the initial one.
	 */
	public boolean modified = false;
	public boolean selected = false;

	/**
	 * Convenience constructor for a bog-standard command.
	 * 
	 * @param label
	 *            A label
	 * @param id
	 *            (application defined) command id
	 */
	public MenuCommand(String label, short id) {
		super(label, Command.ITEM, 2);
		commandId = id;
	}

	/**
	 * Parameters arrive as (pri, type) but Command's constructor takes (label, type, priority), so
	 * they are passed swapped on purpose; reached only through createCommand.
	 */
	private MenuCommand(String label, short id, int pri, int type) {
		super(label, type, pri);
		commandId = id;
	}

	public MenuCommand(String label, short id, String iconName) {
		super(label, Command.ITEM, 2);
		this.commandId = id;
		this.iconName = iconName;
	}

	public MenuCommand(String lab, short id, String icn, String hint) {
		super(lab, Command.ITEM, 2);
		this.commandId = id;
		this.iconName = icn;
		this.hint = hint;
	}

	public MenuCommand(String lab, short id, String icn, String hint,
			Vector subItems, int depth) {
		super(lab, Command.ITEM, 2);
		this.commandId = id;
		this.iconName = icn;
		this.hint = hint;
		this.subItems = subItems;
		this.depth = depth;
	}

	public MenuCommand(String label, short id, String icn, String hint, boolean enabled) {
		super(label, Command.ITEM, 2);
		commandId = id;
		iconName = icn;
		this.hint = hint;
		this.enabled = enabled;
	}

	/**
	 * With i == 0 no child list is built, so the returned menu has null subItems. With i == 4 the
	 * route entries and the 20/158 entry are skipped. Otherwise, when a route exists, entries 160
	 * and 161 are added while tracking, or 137 and 138 when not, followed by 136 and 152. Entry 20
	 * is added when i is 3, and 158 for any other i. Example: i = 3 with a route and no tracking
	 * gives 137, 138, 136, 152, 20, then any of 51 or 52, then 49, 139, 48, 50.
	 */
	public static MenuCommand createMenu(int i) {
		Vector subWP = null;
		if (i != 0) {
			subWP = new Vector();

			if (i != 4) {
				Navigator navi = Lightpilot.navigator;
				if (navi.getRoute() != null) {
					if (navi.isTracking()) {
						subWP
								.addElement(new MenuCommand(
										StringTable.strings[132],
										(short) 160,
										"findNearby_40x40"));
						subWP
								.addElement(new MenuCommand(
										StringTable.strings[131],
										(short) 161,
										"findNearby_40x40"));
					} else {
						subWP
								.addElement(new MenuCommand(
										StringTable.strings[130],
										(short) 137,
										"findNearby_40x40"));
						subWP
								.addElement(new MenuCommand(
										StringTable.strings[131],
										(short) 138,
										"findNearby_40x40"));
					}
                                        
					subWP.addElement(new MenuCommand(
							StringTable.strings[125],
							(short) 136,
							"findNearby_40x40"));
                                            subWP.addElement(new MenuCommand(
	                                                        StringTable.strings[126],
	                                                        (short) 152,
	                                                        "findNearby_40x40"));
				}
				if (i == 3) {
					subWP.addElement(new MenuCommand(StringTable.strings[121],
							(short) 20, "findNearby_40x40"));
				} else {
					subWP.addElement(new MenuCommand(StringTable.strings[122],
							(short) 158, "findNearby_40x40"));
                    
				}
			}

			if (JourneyFormPage.isConnected()) {
				subWP.addElement(new MenuCommand(StringTable.strings[128],
						(short) 51, "findPerson_40x40"));
			}

			if (JourneyFormPage.isRefreshing()) {
				subWP.addElement(new MenuCommand(StringTable.strings[127],
						(short) 52, "findCompany_40x40"));
			}

			// These four entries, favourites included, are appended for every nonzero i, after the
			// optional connection and refresh entries.
			subWP.addElement(new MenuCommand(StringTable.strings[119],
					(short) 49, "findAddress_40x40"));
			subWP.addElement(new MenuCommand(
					StringTable.strings[120],
					(short) 139,
					"findIntersection_40x40"));
			subWP.addElement(new MenuCommand(
					StringTable.strings[129],
					(short) 48,
					"findPosition_40x40"));

			if (i != 0) {
				subWP.addElement(new MenuCommand(
						StringTable.strings[136],
						(short) 50,
						"favourites_40x40"));

			}
		}

		// Only the top-level label depends on i: strings[245] for 39 and strings[156] otherwise.
		// Both variants use id 18, depth 0 and the same child list.
		return i == 39 ? new MenuCommand(
				StringTable.strings[245],
				(short) 18,
				Theme.placeholderB, null, subWP, 0) : new MenuCommand(
				StringTable.strings[156],
						(short) 18,
						Theme.placeholderB, null, subWP, 0);
	}

	/**
	 * Gives outside callers access to the private constructor with an explicit priority and
	 * Command type.
	 */
	public static MenuCommand createCommand(String label, short id, int pri, int type) {
		return new MenuCommand(label, id, pri, type);
	}
        /**
         * Marks the command as modified on every call, even when the value does not change.
         */
        public void setSelected(boolean selected) {
        	this.modified = true;
        	this.selected = selected;
        }
}
