/*
 * Runs each job of LocalizedResources inside MicroEmulator, started the way the host starts the
 * program, against the small table and files under src/test/resources.
 */
package vallevel;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.InputStream;

import org.junit.Before;
import org.junit.Test;
import org.microemu.app.Headless;

/**
 * Each test starts the Framework MIDlet inside MicroEmulator's Headless runner with German forced,
 * then calls LocalizedResources statics directly to check locale choice and switching, lookup
 * across plain files, packed groups and record stores, flag bits and descriptions. Tests that
 * store records delete them again before they end.
 */
public class LocalizedResourcesTest
{
    // IDs of the test table: two plain names, then the packed entries for positions 3 and 5.
    private static final int PLAIN_A = 0, PLAIN_B = 1, PACKED_3 = 2, PACKED_5 = 3;

    /**
     * Writes a temporary JAD that sets Force-Locale, then boots with in-memory record stores and
     * the system class loader, so the MIDlet and this test share the same LocalizedResources
     * statics.
     */
    private static void start(String forceLocale)
        throws Exception
    {
        File jad = File.createTempFile("vallevel", ".jad");
        jad.deleteOnExit();
        FileWriter writer = new FileWriter(jad);
        writer.write("MIDlet-Name: vallevel\nForce-Locale: " + forceLocale + "\n");
        writer.close();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "vallevel.Framework", "--propertiesjad", jad.getPath()});
    }

    /**
     * Passes null through, so a missing resource fails the equality check instead of throwing
     * here.
     */
    private static String text(byte data[])
    {
        return data == null ? null : new String(data);
    }

    /**
     * readFully demands exactly length bytes, so the expected length must match the resource or an
     * EOFException ends the test.
     */
    private static String readText(InputStream in, int length)
        throws Exception
    {
        byte data[] = new byte[length];
        new DataInputStream(in).readFully(data);
        return new String(data);
    }

    @Before
    public void startInGerman()
        throws Exception
    {
        // Region "AT" is not kept: the current locale is expected to be plain "de".
        start("de-AT");
    }

    @Test
    public void startRunsInTheForcedLocale()
    {
        assertEquals("de", LocalizedResources.getCurrentLocale());
    }

    @Test
    public void getLocaleFallsBackWithoutSwitching()
        throws Exception
    {
        LocalizedResources.setLocale("en");
        // getLocale reports the locale that the properties or device ask for, not the one just
        // switched to.
        assertEquals("de", LocalizedResources.getLocale());
        assertEquals("en", LocalizedResources.getCurrentLocale());
        start("fr-CH");
        // "fr" is not one of the table's locales, so getLocale answers "en" here.
        assertEquals("en", LocalizedResources.getLocale());
    }

    @Test
    public void setLocaleSwitchesOnlyToKnownNames()
    {
        assertTrue(LocalizedResources.setLocale("en"));
        assertEquals("en", LocalizedResources.getCurrentLocale());
        // An unknown name returns false and leaves the current locale unchanged.
        assertFalse(LocalizedResources.setLocale("fr"));
        assertEquals("en", LocalizedResources.getCurrentLocale());
    }

    @Test
    public void getLocalesIsACopyAndLocalizeNamesThem()
    {
        String locales[] = LocalizedResources.getLocales();
        assertArrayEquals(new String[] {"en", "de"}, locales);
        locales[0] = "fr";
        // Writing into the returned array must not change what later calls return.
        assertEquals("en", LocalizedResources.getLocales()[0]);
        assertEquals("Deutsch", LocalizedResources.localize("de"));
        // A name with no display name comes back unchanged.
        assertEquals("fr", LocalizedResources.localize("fr"));
    }

    @Test
    public void readResourcePrefersLocalizedPlainFiles()
    {
        assertEquals("a_de", text(LocalizedResources.readResource(PLAIN_A)));
        LocalizedResources.setLocale("en");
        assertEquals("en/a", text(LocalizedResources.readResource(PLAIN_A)));
        // PLAIN_B has no localized file, so the unlocalized file is served even under "en".
        assertEquals("b", text(LocalizedResources.readResource(PLAIN_B)));
    }

    @Test
    public void readResourceFallsBackToTheDefaultRun()
    {
        LocalizedResources.setLocale("en");
        assertEquals("en5", text(LocalizedResources.readResource(PACKED_5)));
        // PACKED_3 has no "en" entry, so its data comes from the default run of the group.
        assertEquals("def3", text(LocalizedResources.readResource(PACKED_3)));
    }

    @Test
    public void openInputStreamServesEachSource()
        throws Exception
    {
        assertEquals("a_de", readText(LocalizedResources.openInputStream(PLAIN_A), 4));
        LocalizedResources.setLocale("en");
        assertEquals("en5", readText(LocalizedResources.openInputStream(PACKED_5), 3));
        // A default record must take precedence over the plain file for PLAIN_B.
        LocalizedResources.storeRecordDefault(PLAIN_B, "rs".getBytes());
        assertEquals("rs", readText(LocalizedResources.openInputStream(PLAIN_B), 2));
        LocalizedResources.deleteRecord(PLAIN_B, null);
    }

    @Test
    public void hasResourceWithALocaleNeverFallsBack()
    {
        assertTrue(LocalizedResources.hasResource(PLAIN_B));
        // With an explicit locale only that locale's copy counts, so the unlocalized PLAIN_B does
        // not satisfy "de".
        assertFalse(LocalizedResources.hasResource(PLAIN_B, "de"));
        assertTrue(LocalizedResources.hasResource(PLAIN_A, "en"));
        LocalizedResources.setLocale("en");
        assertTrue(LocalizedResources.hasResource(PACKED_3));
        assertFalse(LocalizedResources.hasResource(PACKED_3, "en"));
    }

    @Test
    public void recordStoresOverrideFlaggedResources()
    {
        assertTrue(LocalizedResources.storeRecordDefault(PLAIN_A, "any".getBytes()));
        assertTrue(LocalizedResources.storeRecord(PLAIN_A, "de only".getBytes(), "de"));
        // In "de" the record for "de" beats the default record; under "en" only the default record
        // applies.
        assertEquals("de only", text(LocalizedResources.readResource(PLAIN_A)));
        LocalizedResources.setLocale("en");
        assertEquals("any", text(LocalizedResources.readResource(PLAIN_A)));
        LocalizedResources.deleteRecord(PLAIN_A, null);
        // With no record left, lookup returns to the plain "en" file.
        assertEquals("en/a", text(LocalizedResources.readResource(PLAIN_A)));
        LocalizedResources.deleteRecord(PLAIN_A, "de");
    }

    @Test
    public void flagsTestTheirOwnBits()
    {
        assertTrue(LocalizedResources.isFlagSet(PLAIN_A));
        assertTrue(LocalizedResources.hasSplitFlag(PLAIN_A));
        assertFalse(LocalizedResources.isFlagSet(PLAIN_B));
        // PLAIN_B has the split bit without the bit isFlagSet tests, so the two bits are
        // independent.
        assertTrue(LocalizedResources.hasSplitFlag(PLAIN_B));
        assertFalse(LocalizedResources.hasSplitFlag(PACKED_5));
        assertFalse(LocalizedResources.hasSplitFlag(PACKED_3));
    }

    @Test
    public void describeNamesPathOrGroupAndLabel()
    {
        assertEquals("/a.txt", LocalizedResources.describe(PLAIN_A));
        // Packed entries are described by optional label, group path and position; PACKED_3 has no
        // label.
        assertEquals("music packed /g.bin position: 5", LocalizedResources.describe(PACKED_5));
        assertEquals("/g.bin position: 3", LocalizedResources.describe(PACKED_3));
    }

    @Test
    public void hasResourceKeepsTheGroupStreamInStep()
    {
        assertTrue(LocalizedResources.hasResource(PACKED_3));
        // A hasResource check on one packed entry must leave the group stream able to serve
        // another entry correctly.
        assertEquals("de5", text(LocalizedResources.readResource(PACKED_5)));
        assertTrue(LocalizedResources.hasResource(PACKED_3, "de"));
        assertEquals("de5", text(LocalizedResources.readResource(PACKED_5)));
    }

    @Test
    public void readResourceSkipsALargeEntryWhole()
    {
        assertEquals("de5", text(LocalizedResources.readResource(PACKED_5)));
        // Reading the earlier position after position 5 must still return all 20000 bytes of that
        // entry.
        assertEquals(20000, LocalizedResources.readResource(PACKED_3).length);
    }
}
