/*
 * Stand-in for the phone's MMAPI recorder control (JSR-135 RecordControl), which no registry
 * serves: only the members that the client calls.
 */
package javax.microedition.media.control;

import java.io.IOException;
import java.io.OutputStream;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface RecordControl extends Control {
    int setRecordSizeLimit(int size) throws MediaException;

    void setRecordStream(OutputStream stream);

    void startRecord();

    void commit() throws IOException;
}
