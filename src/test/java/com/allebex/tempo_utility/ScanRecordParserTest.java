/*
 * Checks ScanRecordParser on records that StandInLogger.scanRecord builds. It checks where a
 * record splits into advertisement and scan response, and which versions yield a name and a
 * reference date. A last case feeds a hand-made record with no manufacturer ID.
 */
package com.allebex.tempo_utility;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.allebex.tempo_utility.ble.ScanRecordParser;
import com.allebex.tempo_utility.standin.StandInLogger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class ScanRecordParserTest {

    /**
     * 0x01020304 has four distinct bytes, so a wrong offset or byte order would give a different
     * number; the parser is expected to return it as a decimal string.
     */
    private static ScanRecordParser parse(int version) throws Exception {
        StandInLogger logger = new StandInLogger("20:00:00:00:00:01", "Logger", version);
        logger.referenceDate = 0x01020304;
        return new ScanRecordParser(logger.scanRecord());
    }

    @Test
    public void splitsAdvertisementFromScanResponseAtTheManufacturerIds() throws Exception {
        ScanRecordParser parser = parse(0x0D);
        byte[] m = parser.getManufacturerData();
        byte[] s = parser.getScanResponseData();
        // Starts with the ID that StandInLogger writes, 0xFF 0x33 0x01, then the version byte.
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x33, 0x01, 0x0D}, Arrays.copyOf(m, 4));
        // The advertisement runs up to the second ID: 17 data bytes, the name and the next length byte.
        assertEquals(17 + 2 + "Logger".length() + 1, m.length);
        // The 28-byte response that scanRecord builds for version 0x0D, without its length byte.
        assertEquals(28, s.length);
        assertArrayEquals(new byte[]{(byte) 0xFF, 0x33, 0x01}, Arrays.copyOf(s, 3));
    }

    @Test
    public void readsTheNameOnlyForVersionsThatCarryOne() throws Exception {
        assertEquals("Logger", parse(0x0D).getScannedName());
        assertEquals("Logger", parse(0x2A).getScannedName());
        // The record always carries the name element, yet 0x1B and 0x21 are expected to give no
        // name.
        assertNull(parse(0x1B).getScannedName());
        assertNull(parse(0x21).getScannedName());
    }

    @Test
    public void readsTheReferenceDateWhereTheVersionKeepsIt() throws Exception {
        String expected = String.valueOf(0x01020304);
        assertEquals(expected, parse(0x0D).getReferenceDate());
        assertEquals(expected, parse(0x17).getReferenceDate());
        assertEquals(expected, parse(0x1B).getReferenceDate());
        assertEquals(expected, parse(0x20).getReferenceDate());
        // 0x2A also writes a date into its response, but the parser is expected to return null for
        // it.
        assertNull(parse(0x2A).getReferenceDate());
    }

    @Test
    public void recordWithoutManufacturerIdGivesNoDataAndTheWholeRecordAsResponse() throws Exception {
        // A flags element and a name element "ab", with no manufacturer ID; the name is still
        // expected to be null.
        byte[] record = {2, 0x01, 0x06, 3, 0x09, 'a', 'b'};
        ScanRecordParser parser = new ScanRecordParser(record);
        assertEquals(0, parser.getManufacturerData().length);
        assertArrayEquals(record, parser.getScanResponseData());
        assertNull(parser.getScannedName());
        assertNull(parser.getReferenceDate());
    }
}
