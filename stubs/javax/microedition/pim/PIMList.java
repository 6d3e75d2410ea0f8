/*
 * Stand-in for the phone's PIM API (JSR-75 javax.microedition.pim), which no registry serves:
 * only the members that the client calls.
 */
package javax.microedition.pim;

import java.util.Enumeration;

public interface PIMList {
    Enumeration items() throws PIMException;

    boolean isSupportedField(int field);

    boolean isSupportedArrayElement(int field, int element);

    boolean isSupportedAttribute(int field, int attribute);

    int stringArraySize(int field);

    void close() throws PIMException;
}
