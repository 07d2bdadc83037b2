// Stand-in for JSR-75 javax.microedition.pim.ContactList (not served by MicroEmulator 2.0.4). Used
// only as a type.
package javax.microedition.pim;

public interface ContactList extends PIMList {
}
