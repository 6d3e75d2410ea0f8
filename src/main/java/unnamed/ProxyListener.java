package unnamed;

import java.util.Vector;

/**
 * Receives the results of the device-API commands that Jsr75Proxy runs on its worker thread
 * (contacts, file browsing, streaming, camera, audio capture).
 */
public interface ProxyListener
{
	/** A timed audio capture ended; data is the recording, durationMs its length (at least 1000). */
	void onAudioCaptured(byte[] data, long durationMs);

	/** Audio capture failed (IOException, MediaException or SecurityException). */
	void onCaptureError(Exception e, boolean duringCapture);

	/** The phone book was read; null when it holds no usable contact. */
	void onContactsRead(ContactEntry[] contacts);

	/** The checked entries were written to the phone book (names already there are skipped). */
	void onContactsWritten();

	/** A contact, file or camera command failed. */
	void onError(Exception e);

	/** A listing: kind 3 = the file roots, kind 4 = an opened directory; a Vector of FileEntry. */
	void onFileList(int kind, Vector entries);

	/** A file (not a directory) was opened; the entry carries its name and size. */
	void onFileOpened(FileEntry entry);

	/** A camera snapshot was taken. */
	void onPictureTaken(byte[] data);

	/** A stream ran to its end (requestStream / requestStreamRestart). */
	void onStreamFinished();
}
