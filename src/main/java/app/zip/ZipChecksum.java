package app.zip;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.zip.CRC32;
import java.util.zip.ZipException;

/**
 * Computes a CRC32 over the central directory of a ZIP file.
 */
public final class ZipChecksum {

    /**
     * Compute a CRC of a region in a file.
     * 
     * @param file
     *            the Random Access to the file
     * @param endRecord
     *            the offset and size of the region
     * 
     * @return the checksum value
     * @throws IOException
     *             Signals that an I/O exception has occurred.
     */

    public static long computeCrc(final RandomAccessFile file, final EndRecord endRecord) throws IOException {

        // Covers exactly the central directory located by findEndRecord; local headers and entry
        // data are not included.
        final CRC32 checksum = new CRC32();

        long cnt = endRecord.size;
        file.seek(endRecord.offset);

        byte[] buf = new byte[16384];
        // Reads are capped at the bytes still owed, so nothing past the region enters the CRC. A
        // size of 0 reads 0 bytes, cnt is already 0 and the CRC of no data is returned.
        final int len = (int) Math.min(buf.length, endRecord.size);
        // Hitting end of file before size bytes ends the loop quietly with the CRC of what was
        // read.
        for (int n = file.read(buf, 0, len); n != -1; n = file.read(buf, 0, (int) Math.min(buf.length, cnt))) {
            checksum.update(buf, 0, n);
            cnt -= n;
            if (cnt == 0) {
                break;
            }
        }
        return checksum.getValue();
    }

    /**
     * Find the CentralDirectory and its size.
     * 
     * @throws ZipException
     *             no/bad EOCD
     * @throws IOException
     *             cannot read EOCD
     */
    public static EndRecord findEndRecord(final RandomAccessFile file) throws IOException {

        // The search starts at the last position where a full comment-less record still fits.
        long stop = file.length() - 22; // size of an end record without comment
        if (stop < 0) {
            throw new ZipException("File too short to be a zip file: " + file.length());
        }

        // Scans back over the longest possible archive comment as well, clamped to the file start
        // for short files.
        long start = stop - 65536; // max comment
        if (start < 0) {
            start = 0;
        }

        // readInt is big-endian while ZIP fields are little-endian, so the constant is
        // byte-reversed to match the raw read.
        final int expected = Integer.reverseBytes(101010256);
        long current = stop;
        // Walks backwards one byte at a time, so the match nearest the file end wins.
        do {
            file.seek(current);
            final int signature = file.readInt();
            if (signature == expected) {
                // skip disk numbers and entry counts (4 x 2 bytes)
                file.skipBytes(2);
                file.skipBytes(2);
                file.skipBytes(2);
                file.skipBytes(2);

                EndRecord endRecord = new EndRecord();
                // Little-endian unsigned 32-bit: raw int 0x00100000 reverses to 0x1000 = 4096; the
                // mask keeps values of 2^31 and above positive.
                endRecord.size = Integer.reverseBytes(file.readInt()) & 0xFFFFFFFFL;
                endRecord.offset = Integer.reverseBytes(file.readInt()) & 0xFFFFFFFFL;
                return endRecord;
            }
        } while (--current >= start);
        throw new ZipException("End Of Central Directory signature not found");
    }

    /**
     * A ZIP's EOCD (end of central directory record) points to the central directory. Read the EOCD and compute a CRC on the central directory.
     * 
     * @param file
     *            the file to compute the CRC for
     * @return computed checksum of the central directory
     * @throws IOException
     *             could not read the file (thrown undeclared)
     */
    public static long crcOfFile(final File file) {

        try {
            final RandomAccessFile rfile = new RandomAccessFile(file, "r");
            try {
                final EndRecord result = findEndRecord(rfile);
                return computeCrc(rfile, result);
            } finally {
                // Closed on success and on failure alike.
                rfile.close();
            }
        } catch (Throwable e) {
            // IOException and ZipException reach the caller unwrapped even though none is
            // declared.
            throw sneakyThrow(e);
        }
    }

    // Rethrows any throwable without declaring or wrapping it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
        // The cast is erased, so the original throwable is thrown as is; the return type only lets
        // call sites write "throw".
        throw (T) thrown;
    }

    public static class EndRecord {

        public long offset; // offset to the central directory
        public long size; // the size of the central directory

        /**
         * Instantiates a new end record.
         */
        public EndRecord() {
            super();
        }
    }
}
