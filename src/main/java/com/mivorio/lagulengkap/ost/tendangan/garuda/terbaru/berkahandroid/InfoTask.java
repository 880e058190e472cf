/*
 * Base for the background tasks that fetch a track's tags, with a static parser they share.
 * readTags checks the 10-byte ID3v2 header, reads the whole tag body, skips any extended header,
 * then walks the frames and keeps artist, album and year.
 */
package com.mivorio.lagulengkap.ost.tendangan.garuda.terbaru.berkahandroid;

import android.os.AsyncTask;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

/**
 * Common base of the track-info tasks, so a screen keeps whichever one runs in one field and can
 * cancel it. It also reads the ID3v2 tag that AssetInfoTask and StreamInfoTask look up.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Reads the ID3v2.3 or ID3v2.4 tag at the start of the stream. Returns null when the stream
     * does not start with one. Frames that are not there are left "".
     */
    static TrackInfo readTags(InputStream in) throws IOException {
        DataInputStream data = new DataInputStream(in);
        byte[] header = new byte[10];
        // Throws EOFException when the stream is shorter than the header; the tag body below is
        // read in full the same way.
        data.readFully(header);
        int version = header[3];
        if (header[0] != 'I' || header[1] != 'D' || header[2] != '3' || (version != 3 && version != 4)) {
            return null;
        }
        // The size counts the tag body without this header. For example, size bytes 00 00 02 01
        // give 2*128+1 = 257 bytes.
        byte[] tag = new byte[syncsafe(header, 6)];
        data.readFully(tag);
        int pos = 0;
        // An extended header, when flagged, comes before the frames.
        if ((header[5] & 0x40) != 0) {
            // In v2.4 the extended header's syncsafe size includes its own four size bytes. In
            // v2.3 it does not, hence the +4.
            pos = (version == 4) ? syncsafe(tag, 0) : bigEndian(tag, 0) + 4;
        }
        TrackInfo info = new TrackInfo();
        // Frames run until the tag ends or the padding (zero bytes) starts.
        while (pos + 10 <= tag.length && tag[pos] != 0) {
            String id = new String(tag, pos, 4, Charset.forName("ISO-8859-1"));
            // Each frame header is 10 bytes: a four-character id, the size, then two flag bytes,
            // and the size excludes that header. v2.3 sizes are plain big-endian, so a set high
            // bit makes them negative and stops the walk.
            int size = (version == 4) ? syncsafe(tag, pos + 4) : bigEndian(tag, pos + 4);
            int start = pos + 10;
            if (size < 0 || start + size > tag.length) {
                break;
            }
            if ("TPE1".equals(id)) {
                info.artist = text(tag, start, size);
            } else if ("TALB".equals(id)) {
                info.album = text(tag, start, size);
            } else if ("TYER".equals(id) || "TDRC".equals(id)) {
                info.year = text(tag, start, size);
            }
            pos = start + size;
        }
        return info;
    }

    /**
     * A text frame: one encoding byte (0 ISO-8859-1, 1 UTF-16 with BOM, 2 UTF-16BE, 3 UTF-8), then
     * the text, which may end with a zero terminator.
     */
    private static String text(byte[] frame, int start, int size) {
        if (size < 1) {
            return "";
        }
        String charset;
        switch (frame[start]) {
            case 1:
                charset = "UTF-16";
                break;
            case 2:
                charset = "UTF-16BE";
                break;
            case 3:
                charset = "UTF-8";
                break;
            default:
                charset = "ISO-8859-1";
                break;
        }
        String value = new String(frame, start + 1, size - 1, Charset.forName(charset));
        int end = value.indexOf('\0');
        // Example: bytes 03 'a' 'b' 00 decode as UTF-8 to "ab". UTF-16 text uses its BOM to pick
        // the byte order.
        return (end >= 0) ? value.substring(0, end) : value;
    }

    private static int syncsafe(byte[] b, int offset) {
        // Each byte gives 7 bits, so 00 00 01 7f is 128 + 127 = 255.
        return ((b[offset] & 0x7f) << 21) | ((b[offset + 1] & 0x7f) << 14)
                | ((b[offset + 2] & 0x7f) << 7) | (b[offset + 3] & 0x7f);
    }

    private static int bigEndian(byte[] b, int offset) {
        return ((b[offset] & 0xff) << 24) | ((b[offset + 1] & 0xff) << 16)
                | ((b[offset + 2] & 0xff) << 8) | (b[offset + 3] & 0xff);
    }
}
