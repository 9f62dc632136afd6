// Stand-in for the data decoder com.util.zip.decode.ZipDecoder, written for this app. It hands
// the work on to java.util.zip.
package com.util.zip.decode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipException;
import java.util.zip.ZipInputStream;

/**
 * Unpacks compressed data: a ZIP archive (the content of its first entry) or a gzip stream.
 */
public class ZipDecoder {

    /**
     * Returns the unpacked bytes. Data that starts with neither the ZIP mark "PK\3\4" nor the gzip
     * mark 1f 8b gives a ZipException, and so does an archive without entries; damaged data gives
     * an IOException.
     */
    public static byte[] decode(byte[] data) throws IOException {
        InputStream in;
        if (data.length >= 4 && data[0] == 'P' && data[1] == 'K' && data[2] == 3 && data[3] == 4) {
            ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(data));
            if (zip.getNextEntry() == null) {
                throw new ZipException("empty zip archive");
            }
            in = zip;
        } else if (data.length >= 2 && (data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
            in = new GZIPInputStream(new ByteArrayInputStream(data));
        } else {
            throw new ZipException("not zipped");
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }
}
