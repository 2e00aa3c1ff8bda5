// Stand-in for Media3's DefaultExtractorsFactory: takes the TS flags (it parses no TS, so it keeps
// none) and probes the start of a stream. It recognises a few container signatures (MP4, MPEG-TS,
// HLS, DASH/XML, Matroska, FLV, MPEG audio); for MP4 the duration comes from moov/mvhd, anything
// else counts as unbounded (live).
package androidx.media3.extractor;

import androidx.media3.common.C;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

public final class DefaultExtractorsFactory {
    /** The stream's start matched no known container. */
    public static final class UnrecognizedInputFormatException extends IOException {
        /**
         * Media3 has no such nested class. Its UnrecognizedInputFormatException sits in the
         * exoplayer source package and extends ParserException.
         */
        public UnrecognizedInputFormatException(String message) { super(message); }
    }

    private static final long MAX_PROBE_BYTES = 4L << 20;
    private static final int MOOV = 0x6d6f6f76, MVHD = 0x6d766864;

    /**
     * The flags are ignored here. In Media3 they configure the MPEG-TS extractor that this factory
     * creates.
     */
    public DefaultExtractorsFactory setTsExtractorFlags(int flags) {
        return this;
    }

    /** Reads the start of the stream: returns {durationMs or C.TIME_UNSET, bytes read}. */
    public long[] probe(InputStream stream) throws IOException {
        long[] count = {0};
        DataInputStream in = new DataInputStream(new FilterInputStream(stream) {
            @Override public int read() throws IOException {
                int b = super.read();
                if (b >= 0) count[0]++;
                return b;
            }
            @Override public int read(byte[] buffer, int offset, int length) throws IOException {
                int n = super.read(buffer, offset, length);
                if (n > 0) count[0] += n;
                return n;
            }
        });
        byte[] head = new byte[8];
        int n = 0;
        for (int r; n < head.length && (r = in.read(head, n, head.length - n)) > 0; ) n += r;
        String text = new String(head, 0, n, StandardCharsets.ISO_8859_1);
        long duration = C.TIME_UNSET;
        // Only MP4 yields a duration in this stub. Matroska, DASH and other formats whose headers
        // carry a duration still give C.TIME_UNSET, unlike Media3's extractors, which read it from
        // them.
        if (n == 8 && text.startsWith("ftyp", 4)) {
            try {
                skip(in, (((head[0] & 0xFFL) << 24) | ((head[1] & 0xFF) << 16) | ((head[2] & 0xFF) << 8) | (head[3] & 0xFF)) - 8, count);
                duration = mp4Duration(in, count);
            } catch (EOFException ended) {
                duration = C.TIME_UNSET;
            }
        } else if (n == 0 || !(head[0] == 0x47 || text.startsWith("#EXTM3U") || text.startsWith("<")
                || text.startsWith("\u001aE\u00df\u00a3") || text.startsWith("FLV") || text.startsWith("ID3")
                || (head[0] & 0xFF) == 0xFF)) {
            throw new UnrecognizedInputFormatException(n == 0 ? "Empty stream" : "None of the extractors could read the stream");
        }
        return new long[] {duration, count[0]};
    }

    /** Walks the top-level boxes after ftyp up to moov, then moov's children up to mvhd. */
    private static long mp4Duration(DataInputStream in, long[] count) throws IOException {
        while (count[0] < MAX_PROBE_BYTES) {
            long size = in.readInt() & 0xFFFFFFFFL;
            int type = in.readInt();
            int header = 8;
            if (size == 1) { size = in.readLong(); header = 16; }
            if (size != 0 && size < header) return C.TIME_UNSET;
            if (type != MOOV) {
                if (size == 0) return C.TIME_UNSET;
                skip(in, size - header, count);
                continue;
            }
            for (long left = size - header; left >= 8 || size == 0; ) {
                long child = in.readInt() & 0xFFFFFFFFL;
                if (in.readInt() == MVHD) {
                    int version = in.readUnsignedByte();
                    skip(in, 3 + (version == 1 ? 16 : 8), count);
                    long timescale = in.readInt() & 0xFFFFFFFFL;
                    long units = version == 1 ? in.readLong() : in.readInt() & 0xFFFFFFFFL;
                    return timescale == 0 || units <= 0 || units == 0xFFFFFFFFL ? C.TIME_UNSET : units * 1000L / timescale;
                }
                if (child < 8) return C.TIME_UNSET;
                skip(in, child - 8, count);
                left -= child;
            }
            return C.TIME_UNSET;
        }
        return C.TIME_UNSET;
    }

    private static void skip(DataInputStream in, long bytes, long[] count) throws IOException {
        if (bytes < 0 || count[0] + bytes > MAX_PROBE_BYTES) throw new EOFException("Beyond the probe limit");
        byte[] scratch = new byte[8192];
        while (bytes > 0) {
            int chunk = (int) Math.min(bytes, scratch.length);
            in.readFully(scratch, 0, chunk);
            bytes -= chunk;
        }
    }
}
