/*
 * Stand-in for the phone's PIM API (JSR-75 javax.microedition.pim), which no registry serves:
 * only the members that the client calls.
 */
package javax.microedition.pim;

public interface ContactList extends PIMList {
    Contact createContact();
}
