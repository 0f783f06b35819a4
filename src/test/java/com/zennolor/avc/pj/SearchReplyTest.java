/*
 * Checks WMUtility's field parsers against a "603" search reply built byte by byte. reply603 fills
 * 130 bytes with '0' and writes each field at its offset. The tests read every field back, then
 * feed a cut reply, a reply with another message ID, a two-byte array and null, and check which
 * parsers give null or an empty ID.
 */
package com.zennolor.avc.pj;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rule the search rests on: WMUtility's parsers read a 130-byte "603" search reply. */
@RunWith(RobolectricTestRunner.class)
public class SearchReplyTest {

    /** A "603" reply as a projector sends it: name at 42, number at 58, status block at 66. */
    private static byte[] reply603(String name, String number, char passwordFlag, char mode) {
        // A full reply holds 130 bytes; the '0' fill leaves each byte no field writes, such as 3
        // to 11 and 26 to 41, as a digit.
        byte[] b = new byte[130];
        Arrays.fill(b, (byte) '0');
        put(b, 0, "603");
        // The model field takes 10 bytes, 12 to 21, and the test expects getModelName to drop the
        // trailing spaces, giving "MODEL7".
        put(b, 12, "MODEL7    ");
        put(b, 22, "0430");
        // %-16s pads but never cuts: "CONFERENCE-A" (12 characters) gets 4 spaces and fills 42 to
        // 57, while a longer name would run into 58 and be overwritten by the number.
        put(b, 42, String.format("%-16s", name));
        put(b, 58, number);
        b[66] = (byte) passwordFlag;
        b[67] = (byte) mode;
        return b;
    }

    private static void put(byte[] b, int offset, String s) {
        // ISO-8859-1 gives one byte per character, so offsets and lengths count characters;
        // arraycopy throws if a field runs past byte 129.
        byte[] bytes = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(bytes, 0, b, offset, bytes.length);
    }

    @Test
    public void reply603GivesNameNumberVersionPasswordAndMode() {
        byte[] reply = reply603("CONFERENCE-A", "PJ000042", '1', '3');

        assertEquals("603", WMUtility.getMessageID(reply));
        String nameAndNumber = WMUtility.GetPJName(reply);
        // GetPJName joins name and number with a colon, so "CONFERENCE-A    :PJ000042" splits into
        // the padded name and the number.
        assertEquals("CONFERENCE-A    ", nameAndNumber.split(":")[0].substring(0, 16));
        assertEquals("PJ000042", nameAndNumber.split(":")[1]);
        assertArrayEquals("PJ000042".getBytes(StandardCharsets.ISO_8859_1), WMUtility.GetPJID(reply));
        assertEquals("0430", WMUtility.getAppliVesion(reply));
        assertEquals("MODEL7", WMUtility.getModelName(reply));
        assertEquals('1', WMUtility.GetPJStatus(reply)[0]);
        assertEquals("3", WMUtility.getMode(reply));

        byte[] open = reply603("OPEN", "PJ000043", '0', '1');
        assertEquals('0', WMUtility.GetPJStatus(open)[0]);
        assertEquals("1", WMUtility.getMode(open));
    }

    @Test
    public void malformedReplyGivesNoFields() {
        // Cut to 50 bytes, the ID at 0 to 2 is still read, but the fields from 42 on are gone, and
        // these parsers must give null rather than throw.
        byte[] truncated = Arrays.copyOf(reply603("SHORT", "PJ000001", '0', '1'), 50);
        assertEquals("603", WMUtility.getMessageID(truncated));
        assertNull(WMUtility.GetPJName(truncated));
        assertNull(WMUtility.getMode(truncated));
        assertNull(WMUtility.GetPJStatus(truncated));

        byte[] unknown = reply603("OTHER", "PJ000001", '0', '1');
        // Same length and layout with only the ID changed, so these nulls come from the ID check
        // alone.
        put(unknown, 0, "999");
        assertNull(WMUtility.GetPJName(unknown));
        assertNull(WMUtility.getMode(unknown));
        assertFalse("603".equals(WMUtility.getMessageID(new byte[2])));
        assertTrue(WMUtility.getMessageID(null).isEmpty());
    }
}
