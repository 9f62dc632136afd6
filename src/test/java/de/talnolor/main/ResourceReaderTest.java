package de.talnolor.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.ByteArrayOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** A result table is read the same whether it comes zipped or plain; other versions are refused. */
@RunWith(RobolectricTestRunner.class)
public class ResourceReaderTest {

    /** A version-6 table: start name at string 0, destination at string 7, the strings at 74. */
    static byte[] table(int version) {
        byte[] t = new byte[86];
        t[0] = (byte) version;
        t[16] = 7;
        t[36] = 74;
        System.arraycopy("Aachen\0Bonn\0".getBytes(), 0, t, 74, 12);
        return t;
    }

    @Test
    public void readsPlainAndZippedTablesAlike() throws Exception {
        ByteArrayOutputStream zipped = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(zipped)) {
            zip.putNextEntry(new ZipEntry("result"));
            zip.write(table(6));
        }
        for (byte[] data : new byte[][] {table(6), zipped.toByteArray()}) {
            ResourceReader reader = new ResourceReader(data);
            assertEquals("Aachen", reader.getStartName());
            assertEquals("Bonn", reader.getDestinationName());
        }
    }

    @Test
    public void refusesAnUnsupportedVersion() {
        assertThrows(Exception.class, () -> new ResourceReader(table(4)));
    }
}
