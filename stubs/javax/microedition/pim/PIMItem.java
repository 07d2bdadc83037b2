// Stand-in for JSR-75 javax.microedition.pim.PIMItem (not served by MicroEmulator 2.0.4). Used only
// as a type, so it declares no members.
package javax.microedition.pim;

public interface PIMItem {
}
