/*
 * Stand-in for the phone's camera and recorder (MMAPI "capture://video", "capture://image",
 * "capture://audio"), which MicroEmulator does not have; Manager hands it out. Its VideoControl's
 * snapshot is a blank (white) PNG image; its RecordControl records silence, written at commit() as
 * a PCM WAV (8 kHz, 16 bits, mono) as long as the time from startRecord() to commit(). Only the
 * members that the client calls do anything.
 */
package javax.microedition.media;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.zip.CRC32;
import java.util.zip.DeflaterOutputStream;

import javax.microedition.media.control.RecordControl;
import javax.microedition.media.control.VideoControl;

import org.microemu.midp.media.BasicPlayer;

final class CapturePlayer extends BasicPlayer implements VideoControl, RecordControl {
    private static final int SAMPLE_RATE = 8000;

    private final boolean audio;
    private OutputStream recordStream;
    private long recordStart = -1;

    CapturePlayer(String locator) {
        this.audio = locator.startsWith("capture://audio");
    }

    public Control getControl(String type) {
        String name = type.substring(type.lastIndexOf('.') + 1);
        if (this.audio ? name.equals("RecordControl") : name.equals("VideoControl")) {
            return this;
        }
        return null;
    }

    public Control[] getControls() {
        return new Control[] {this};
    }

    public String getContentType() {
        return this.audio ? "audio/x-wav" : "image/png";
    }

    public void close() {
        this.setState(CLOSED);
    }

    // ---- VideoControl: the camera

    public Object initDisplayMode(int mode, Object arg) {
        return null;
    }

    /**
     * This body is empty, so nothing is shown; a real MMAPI VideoControl shows the camera's video
     * when it is set visible.
     */
    public void setVisible(boolean visible) {
    }

    /** A blank image; imageType is null or "" (the default, PNG) or "encoding=png[&width=W&height=H]". */
    public byte[] getSnapshot(String imageType) throws MediaException {
        if (imageType != null && imageType.length() > 0 && imageType.indexOf("encoding=png") == -1 && imageType.indexOf("encoding=image/png") == -1) {
            throw new MediaException("the camera stand-in takes PNG only: " + imageType);
        }
        return blankPng(parameter(imageType, "width", 160), parameter(imageType, "height", 120));
    }

    // ---- RecordControl: the recorder

    public int setRecordSizeLimit(int size) {
        // Any limit is accepted, returned unchanged and never enforced; a real RecordControl may
        // return a smaller limit and stops recording once that size is reached.
        return size;
    }

    public void setRecordStream(OutputStream stream) {
        this.recordStream = stream;
    }

    public void startRecord() {
        // Timing starts at this call whatever state the player is in, whereas a real RecordControl
        // records nothing until its Player is started.
        this.recordStart = System.currentTimeMillis();
    }

    /** Writes the silence recorded since startRecord() to the record stream. */
    public void commit() throws IOException {
        long ms = this.recordStart < 0 ? 0 : System.currentTimeMillis() - this.recordStart;
        this.recordStart = -1;
        this.recordStream.write(silentWav((int) (SAMPLE_RATE * ms / 1000)));
        this.recordStream.flush();
    }

    private static int parameter(String type, String name, int fallback) {
        int at = type == null ? -1 : type.indexOf(name + "=");
        if (at == -1) {
            return fallback;
        }
        int end = at + name.length() + 1;
        while (end < type.length() && Character.isDigit(type.charAt(end))) {
            end++;
        }
        return Integer.parseInt(type.substring(at + name.length() + 1, end));
    }

    static byte[] blankPng(int width, int height) {
        try {
            ByteArrayOutputStream pixels = new ByteArrayOutputStream();
            DeflaterOutputStream deflater = new DeflaterOutputStream(pixels);
            byte[] row = new byte[1 + 3 * width];
            for (int i = 1; i < row.length; i++) {
                row[i] = (byte) 0xFF;
            }
            for (int y = 0; y < height; y++) {
                deflater.write(row);
            }
            deflater.close();
            ByteArrayOutputStream png = new ByteArrayOutputStream();
            png.write(new byte[] {(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream header = new ByteArrayOutputStream();
            writeInt(header, width, 4, true);
            writeInt(header, height, 4, true);
            header.write(new byte[] {8, 2, 0, 0, 0});
            chunk(png, "IHDR", header.toByteArray());
            chunk(png, "IDAT", pixels.toByteArray());
            chunk(png, "IEND", new byte[0]);
            return png.toByteArray();
        } catch (IOException e) {
            throw new RuntimeException(e.toString());
        }
    }

    private static void chunk(ByteArrayOutputStream out, String kind, byte[] data) throws IOException {
        writeInt(out, data.length, 4, true);
        byte[] name = kind.getBytes("US-ASCII");
        out.write(name);
        out.write(data);
        CRC32 crc = new CRC32();
        crc.update(name);
        crc.update(data);
        writeInt(out, (int) crc.getValue(), 4, true);
    }

    static byte[] silentWav(int samples) throws IOException {
        ByteArrayOutputStream wav = new ByteArrayOutputStream(44 + 2 * samples);
        wav.write("RIFF".getBytes("US-ASCII"));
        writeInt(wav, 36 + 2 * samples, 4, false);
        wav.write("WAVEfmt ".getBytes("US-ASCII"));
        writeInt(wav, 16, 4, false);
        writeInt(wav, 1, 2, false);
        writeInt(wav, 1, 2, false);
        writeInt(wav, SAMPLE_RATE, 4, false);
        writeInt(wav, 2 * SAMPLE_RATE, 4, false);
        writeInt(wav, 2, 2, false);
        writeInt(wav, 16, 2, false);
        wav.write("data".getBytes("US-ASCII"));
        writeInt(wav, 2 * samples, 4, false);
        wav.write(new byte[2 * samples]);
        return wav.toByteArray();
    }

    private static void writeInt(ByteArrayOutputStream out, int value, int bytes, boolean bigEndian) {
        for (int i = 0; i < bytes; i++) {
            int shift = bigEndian ? 8 * (bytes - 1 - i) : 8 * i;
            out.write((value >> shift) & 0xFF);
        }
    }
}
