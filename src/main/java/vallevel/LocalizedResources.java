/*
 * Loads a binary resource table once and then serves the bytes behind integer resource IDs,
 * choosing among record stores, locale-specific class-path files, plain files and packed group
 * files. IDs below the plain-name count map to file paths. Higher IDs index the packed-entry
 * arrays, which name a group file and a position inside it. open picks the source. readResource
 * and openInputStream turn that source into bytes or a stream. Packed reads hand state to readAll
 * through pendingLength and pendingCloseSlot, so readAll must directly follow readPackedStream.
 * init must run first, because every lookup reads the static arrays it fills.
 */
package vallevel;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Locale based resource management.
 * 
 * The resource table is read from a binary file on the class path. A resource can be
 * served from a record store, from a localized file next to the plain one, from the
 * plain file itself, or from a packed group file holding many entries per locale.
 */
public final class LocalizedResources
{
    private static final String resourceFile = "/resources.dat";
    private static final int formatVersion = 1;
    private static final String localesFile = "/locales.dat";
    /**
     * Set by init and read only by getLocale, which uses it to query application properties.
     */
    private static MIDlet midlet;
    /**
     * Index into localeNames. It is used whenever a caller passes a null locale, and only
     * setLocale changes it.
     */
    private static int currentLocaleIndex;
    /**
     * Plain resource paths indexed by resource ID. The array length is the boundary at which
     * packed IDs begin.
     */
    private static String resourceNames[];
    /**
     * Both arrays are indexed by resourceID - resourceNames.length. The group byte is read as
     * unsigned through & 0xff, and the position is matched against values in entryOffsets.
     */
    private static byte entryGroups[];
    private static short entryPositions[];
    private static String groupNames[];
    /**
     * One list per group. The first run belongs to the default data, followed by one run per
     * locale in localeNames order, with -1 separating the runs. An entry's index within its run is
     * its order inside that run's group file.
     */
    private static short entryOffsets[][];
    /**
     * Cached group-file streams, one slot per group and locale. The slot is group * (locales + 1)
     * + localeIndex + 1, so the default data of each group takes the group's first slot.
     */
    private static DataInputStream openStreams[];
    /**
     * Slot whose stream closePendingStream closes once readAll has consumed the current entry, or
     * -1 when no slot is marked.
     */
    private static int pendingCloseSlot = -1;
    /**
     * Per slot, the index of the next unread entry in the cached stream. Stored as a short.
     */
    private static short streamPositions[];
    /**
     * Locale codes and their display strings. localize maps one to the other by shared index.
     */
    private static String localeNames[], localeValues[];
    
    /**
     * Optional per-resource flags. flagIds holds resource IDs, flagBits holds bit sets, and
     * flagLabels holds a label only when the high bit was set.
     */
    private static int flagCount;
	private static short flagIds[];
    private static short flagBits[];
    private static String flagLabels[];

    /**
     * Bit tested by isFlagSet. hasSplitFlag accepts either this bit or KIND_SPLIT.
     */
    private static final short KIND_PLAIN  = 0x0001;
    private static final short KIND_SPLIT  = 0x0002;
    private static final short FLAG_PACKED = (short) 0x8000;

    /**
     * Strings are prefixed by one unsigned length byte, so they are limited to 0..255 bytes. They
     * are decoded with the platform default charset.
     */
    private static String readString(DataInputStream in)
        throws IOException
    {
    	byte buffer[] = new byte[in.readUnsignedByte()];
        in.readFully(buffer);
        return new String(buffer);
    }

    /**
     * Parses the table sections strictly in file order, because each read continues where the
     * previous one stopped.
     */
    static void init(MIDlet midlet)
    {
    	LocalizedResources.midlet = midlet;
        DataInputStream tableStream = new DataInputStream(openResource(resourceFile));
        try
        {
            // three header bytes, not used
            tableStream.readUnsignedByte();
            tableStream.readUnsignedByte();
            tableStream.readUnsignedByte();
            // Count followed by that many length-prefixed plain resource paths.
            int n = tableStream.readUnsignedShort();
            resourceNames = new String[n];
            for(int i = 0; i < n; i++)
                resourceNames[i] = readString(tableStream);

            // The stored count is halved before use, and each entry is then one byte plus one
            // short. For example, a stored 10 yields 5 entries.
            n = tableStream.readUnsignedShort() / 2;
            entryGroups = new byte[n];
            entryPositions = new short[n];
            for(int i = 0; i < n; i++)
            {
                entryGroups[i] = tableStream.readByte();
                entryPositions[i] = tableStream.readShort();
            }

            // Group count as one unsigned byte, then per group its name and a short-counted offset
            // list.
            n = tableStream.readUnsignedByte();
            groupNames = new String[n];
            entryOffsets = new short[n][];
            for(int i = 0; i < n; i++)
            {
                groupNames[i] = readString(tableStream);
                entryOffsets[i] = new short[tableStream.readUnsignedShort()];
                for(int j = 0; j < entryOffsets[i].length; j++)
                    entryOffsets[i][j] = tableStream.readShort();

            }
            // The same stream is passed on in sequence, so these readers must consume exactly
            // their own sections for the locale list below to line up.
            ResourceTableReader.init(tableStream);
            PackedIndexReader.init(tableStream);
            LocaleTableReader.init(tableStream);
            tableStream.readUnsignedShort();

            // Each locale has a length-prefixed code and a readUTF display value.
            n = tableStream.readUnsignedByte();
            localeNames = new String[n];
            localeValues = new String[n];
            for(int i = 0; i < n; i++)
            {
                localeNames[i] = readString(tableStream);
                localeValues[i] = tableStream.readUTF();
            }

            // The flag section is optional and is read only when bytes remain after the locale
            // list.
            if (tableStream.available() <= 0)
            {
            	flagCount = 0;
            }
            else
            {
                flagCount = tableStream.readShort();
                if (flagCount > 0)
                {
                	flagIds = new short[flagCount];
                	flagBits = new short[flagCount];
                	flagLabels = new String[flagCount];
                	for (int i=0; i < flagCount; i++)
                	{
	                	flagIds[i] = tableStream.readShort();
	                	flagBits[i] = tableStream.readShort();
		                // FLAG_PACKED is the sign bit. When it is set, a label string follows
		                // in the stream, and it must be consumed to keep the next flag aligned.
		                if ((flagBits[i] & FLAG_PACKED) != 0)
		                	flagLabels[i] = readString(tableStream);
                	}
                }
            }
        }
        catch(Exception e)
        {
        }
        finally
        {
            LocalizedResources.closeQuietly(tableStream);
        }
        // one slot per group for the default data plus one per locale
        openStreams = new DataInputStream[groupNames.length * (localeNames.length + 1)];
        streamPositions = new short[openStreams.length];
        // If "en" is not in the table, setLocale returns false and currentLocaleIndex stays 0.
        setLocale("en");
    }
    
    /**
     * Linear scan returning the first matching flag entry, or -1 when the ID has no flags.
     */
    private static int findFlagIndex(int resourceID)
    {
    	for (int i = 0; i < flagCount; i++)
    	{
    		if (flagIds[i] == resourceID)
    		{
    			return i;
    		}
    	}
		return -1;
    }

    public static boolean isFlagSet(int resourceID)
    {
    	int flagIndex = findFlagIndex(resourceID);
    	if (flagIndex < 0)
    	{
    		return false;
    	}
    	else
    	{
    		return (flagBits[flagIndex] & KIND_PLAIN) != 0;
    	}
    }

    /**
     * open uses this to decide whether a record store override is tried before the class-path
     * data.
     */
    public static boolean hasSplitFlag(int resourceID)
    {
    	int flagIndex = findFlagIndex(resourceID);
    	if (flagIndex < 0)
    	{
    		return false;
    	}
    	else
    	{
    		return (flagBits[flagIndex] & (KIND_PLAIN | KIND_SPLIT)) != 0;
    	}
    }
    
    static void reset()
    {
    }

    /**
     * Returns the best supported locale without changing the current one. It tries the Locale
     * property, then Force-Locale, then microedition.locale, and any exception while querying
     * falls through to the fallback.
     */
    public static String getLocale()
    {
    	String locale = null;
    	try
    	{
			locale = midlet.getAppProperty("Locale");
	    	if (locale == null)
	    	{
	    		locale = midlet.getAppProperty("Force-Locale");
	    	}
	    	
	    	if (locale == null)
	    	{
	    		locale = System.getProperty("microedition.locale");
	    	}
    	}
    	catch (Exception e)
		{
		}
    	
    	if (locale == null)
    	{
    		locale = "no locale";
    	}
    	
    	// For example, "de-AT" is first looked up as is and then as "de". If neither exists, the
    	// first table locale is returned.
    	int localeIndex = findLocaleIndex(locale);
    	if (localeIndex < 0)
    	{
    		int start = locale.indexOf('-');
    		if (start >= 0)
    		{
    			localeIndex = findLocaleIndex(locale.substring(0, start));
    		}
    	}
    	
    	if (localeIndex < 0)
    		localeIndex = 0;

        return localeNames[localeIndex];
    }

    public static String getCurrentLocale()
    {
        return localeNames[currentLocaleIndex];
    }

    /**
     * An unknown name leaves the current locale unchanged and returns false.
     */
    public static boolean setLocale(String localeName)
    {
        int localeIndex = findLocaleIndex(localeName);
        boolean success = localeIndex >= 0;
        if(success)
            currentLocaleIndex = localeIndex;
        return success;
    }

    public static String[] getLocales()
    {
        // Returns a copy so callers cannot alter the table.
        String copy[] = new String[localeNames.length];
        System.arraycopy(localeNames, 0, copy, 0, localeNames.length);
        return copy;
    }

    /**
     * Unknown codes are returned unchanged.
     */
    public static String localize(String localeName)
    {
        int localeIndex = findLocaleIndex(localeName);
        return localeIndex < 0 ? localeName : localeValues[localeIndex];
    }

    public static boolean hasResource(int resourceID)
    {
        return hasResource(resourceID, null);
    }

    static final void closeQuietly(InputStream inputstream)
    {
        try
        {
            inputstream.close();
        }
        catch(Exception e) { }
    }

    private static Object openRecord(int resourceID, String localeName)
    {
        // Tries the locale-specific store name first, then the store name without a locale.
        localeName = localeName == null ? getCurrentLocale() : localeName;
        Object returnValue = openRecordStore(buildStoreName(resourceID, localeName));
        return returnValue != null ? returnValue : openRecordStore(buildStoreName(resourceID, null));
    }

    /**
     * For "img/a.png" and locale "fr", this tries "img/a_fr.png" first, then "img/fr/a.png".
     */
    private static Object openStream(int resourceID, String localeName)
    {
        String filename = resourceNames[resourceID];
        Object returnValue = openResource(buildLocalizedPath(filename, localeName));
        return returnValue != null ? returnValue : openResource(buildResourcePath(filename, localeName));
    }

    private static Object openPlain(int resourceID)
    {
        return openResource(resourceNames[resourceID]);
    }

    /**
     * Source order: a record store when either flag bit is set, then a packed group stream, or a
     * localized file and finally the plain file. The plain file is tried only when no explicit
     * locale was requested.
     */
    private static Object open(int resourceID, String localeName)
    {
        Object returnValue = null;
        if(hasSplitFlag(resourceID) && (returnValue = openRecord(resourceID, localeName)) != null)
            return returnValue;
        if(isPacked(resourceID))
            returnValue = openPacked(resourceID, localeName);
        else
        {
            if((returnValue = openStream(resourceID, localeName)) != null)
                return returnValue;
            if(localeName == null)
                returnValue = openPlain(resourceID);
        }
        return returnValue;
    }

    /**
     * Packed streams are read for exactly the entry length. Record stores yield record 1.
     */
    public static byte[] readResource(int resourceID)
    {
        Object returnValue = open(resourceID, null);
        if(returnValue != null)
        {
            if(returnValue instanceof InputStream)
                return readAll((InputStream) returnValue, isPacked(resourceID));
            if(returnValue instanceof RecordStore)
                return readRecord((RecordStore) returnValue);
        }
        return null;
    }

    /**
     * Packed IDs use the group name plus "$" and the position. For example, group "/g.bin",
     * position 7 and locale "de" give "/g.bin$7de". Only the file part is truncated, so the whole
     * name fits within 31 characters.
     */
    private static String buildStoreName(int resourceID, String localeName)
    {
        String filename, packedPosition;
        if(resourceID < resourceNames.length)
        {
            filename = resourceNames[resourceID];
            packedPosition = "";
        } else
        {
            int groupEntry = resourceID - resourceNames.length;
            filename = groupNames[entryGroups[groupEntry] & 0xff];
            packedPosition = "$" + entryPositions[groupEntry];
        }
        if(localeName == null)
            localeName = "";
        // record store names are limited to 32 characters
        int maxLength = 31 - localeName.length() - packedPosition.length();
        if(filename.length() > maxLength)
            filename = filename.substring(0, maxLength);
        return filename + packedPosition + localeName;
    }

    /**
     * Opened without creation, so a missing store raises an exception, which is turned into null.
     */
    private static RecordStore openRecordStore(String storeName)
    {
        RecordStore returnValue = null;
        try
        {
            returnValue = RecordStore.openRecordStore(storeName, false);
        }
        catch(Exception e) { }
        return returnValue;
    }

    private static void closeRecord(Object rs)
    {
        try
        {
            if(rs instanceof RecordStore)
                ((RecordStore) rs).closeRecordStore();
        }
        catch(Exception e) { }
    }

    /**
     * Reads only record 1 and always closes the store, returning null if the read failed.
     */
    public static byte[] readRecord(RecordStore recordstore)
    {
        byte returnValue[] = null;
        try
        {
            returnValue = recordstore.getRecord(1);
        }
        catch(Exception e) { }
        finally
        {
            closeRecord(recordstore);
        }
        return returnValue;
    }

    /**
     * pendingLength is captured before being reset, so a stale length from readPackedStream is
     * never reused by a later call.
     */
    private static byte[] readAll(InputStream is, boolean packed)
    {
        byte b[] = null;
        if(packed)
            b = new byte[pendingLength];
        pendingLength = -1;
        DataInputStream dis = new DataInputStream(is);
        byte buffer[] = new byte[bufferSize];
        try
        {
            int nread = 0;
            if(packed)
            {
                // A packed stream is left open for later entries. Only the slot marked in
                // pendingCloseSlot is closed, in the finally block.
                dis.readFully(b);
                return b;
            }
            // A non-packed stream grows by copying each chunk of up to bufferSize bytes. For
            // example, a 2500-byte file passes through arrays of 1000, 2000 and 2500 bytes.
            b = new byte[dis.read(buffer)];
            System.arraycopy(buffer, 0, b, 0, b.length);
            while((nread = dis.read(buffer)) != -1)
            {
                byte bigger[] = new byte[b.length + nread];
                System.arraycopy(b, 0, bigger, 0, b.length);
                System.arraycopy(buffer, 0, bigger, b.length, nread);
                b = bigger;
            }

            return b;
        }
        catch(Exception e)
        {
        }
        finally
        {
            if(!packed)
                closeQuietly(dis);
            else
                closePendingStream();
        }
        return null;
    }

    private static String buildResourcePath(String filename, String localeString)
    {
        String locale = localeString == null ? getCurrentLocale() : localeString;
        int i;
        if((i = filename.lastIndexOf('/')) != -1)
            return filename.substring(0, i + 1) + locale + filename.substring(i);
        else
            return locale + "/" + filename;
    }

    private static String buildLocalizedPath(String filename, String localeString)
    {
        String locale = localeString == null ? getCurrentLocale() : localeString;
        int i;
        if((i = filename.lastIndexOf('.')) != -1)
            return filename.substring(0, i) + "_" + locale + filename.substring(i);
        else
            return filename + "_" + locale;
    }

    private static String lastOpenedPath = null;
    /**
     * Paths are resolved through Class.getResourceAsStream, which returns null when the resource
     * is absent.
     */
    static InputStream openResource(String path)
    {
    	lastOpenedPath = path;
        return Framework.instance.getClass().getResourceAsStream(path);
    }

    /**
     * A record store's content is wrapped in an in-memory stream. A packed result is returned
     * positioned at the entry's bytes, just after its length.
     */
    static InputStream openInputStream(int resourceID)
    {
        Object returnValue = open(resourceID, null);
        if(returnValue != null)
        {
            if(returnValue instanceof InputStream)
                return (InputStream) returnValue;
            if(returnValue instanceof RecordStore)
            {
                byte data[] = readRecord((RecordStore) returnValue);
                return new ByteArrayInputStream(data);
            }
        }
        return null;
    }

    /**
     * Creates the store if needed. It overwrites record 1 or adds the first record, so readRecord
     * finds the data as record 1. A null locale writes the store that openRecord tries second.
     */
    public static boolean storeRecord(int resourceID, byte data[], String optionalLocale)
    {
        String uniqueName = buildStoreName(resourceID, optionalLocale);
        RecordStore rs = null;
        try
        {
            rs = RecordStore.openRecordStore(uniqueName, true);
            if(rs.getNumRecords() > 0)
                rs.setRecord(1, data, 0, data.length);
            else
                rs.addRecord(data, 0, data.length);
            return true;
        }
        catch(Throwable e)
        {
            return false;
        }
        finally
        {
            closeRecord(rs);
        }
    }

    public static boolean storeRecordDefault(int resourceID, byte data[])
    {
        return storeRecord(resourceID, data, null);
    }

    /**
     * A missing store is ignored, and the result is true either way.
     */
    public static boolean deleteRecord(int resourceID, String optionalLocale)
    {
        String uniqueName = buildStoreName(resourceID, optionalLocale);
        try
        {
            RecordStore.deleteRecordStore(uniqueName);
        }
        catch(Exception e) { }
        return true;
    }

    public static boolean hasResource(int resourceID, String localeName)
    {
        // The result is only tested for presence. A packed entry is read through readAll, so the
        // group stream stays in step, and a plain file is closed unread. closeRecord releases it
        // only when it is a RecordStore.
        Object returnValue = open(resourceID, localeName);
        boolean hasData = returnValue != null;
        if(returnValue instanceof InputStream)
            if(isPacked(resourceID))
                readAll((InputStream) returnValue, true);
            else
                closeQuietly((InputStream) returnValue);
        closeRecord(returnValue);
        return hasData;
    }

    static boolean isDebug()
    {
        return verbose;
    }

    /**
     * With offsets {3, 5, -1, 5, -1, 3, 5} and locales en, de, locale de skips two -1 markers and
     * searches from index 5, where position 3 is entry 0. For en, position 3 is not found in the
     * run {5}.
     */
    private static final DataInputStream openPacked(int resourceID, String locale)
    {
        int group = -1, item = resourceID - resourceNames.length;
        if(item >= 0)
        {
            group = entryGroups[item] & 0xff;
            int position = entryPositions[item];
            // A null locale means the current locale. An unknown explicit locale gives -1, which
            // selects the default run.
            int runsSkipped = 0, idx = -1, packedIdx = -1, localeIdx = locale == null ? currentLocaleIndex : findLocaleIndex(locale);
            // skip the -1 terminated blocks in front of the wanted locale
            while(runsSkipped <= localeIdx + 1) 
            {
                if(runsSkipped == localeIdx + 1)
                {
                    packedIdx = findPackedOffset(idx, entryOffsets[group], position);
                    break;
                }
                if(entryOffsets[group][++idx] == -1)
                    runsSkipped++;
            }
            // Only requests without an explicit locale fall back to the default run, which is read
            // from the group file without a locale folder prefix.
            if(packedIdx == -1 && locale == null)
            {
                localeIdx = idx = -1;
                packedIdx = findPackedOffset(-1, entryOffsets[group], position);
            }
            return packedIdx == -1 ? null : readPackedStream((localeIdx == -1 ? "" : "/" + localeNames[localeIdx]) + groupNames[group], group, localeIdx, packedIdx, idx + 1 + packedIdx);
        }
        return null;
    }

    /**
     * Scans from itemIdx + 1 until it finds the position, reaches a -1 marker or hits the array
     * end, counting entries. The count is the entry's order within the run.
     */
    private static final int findPackedOffset(int itemIdx, short entryOffsets[], int position)
    {
        int packedIdx = 0;
        do
        {
            itemIdx++;
            if(entryOffsets[itemIdx] == position)
                return packedIdx;
            packedIdx++;
        } while(entryOffsets[itemIdx] != -1 && itemIdx < entryOffsets.length - 1);
        return -1;
    }

    private static final DataInputStream readPackedStream(String fileName, int group, int localeIdx, int packedOffset, int offsetsIdx)
    {
        DataInputStream returnValue = null;
        try
        {
            int pos = 0;
            // The pre-increment turns a default localeIdx of -1 into slot offset 0. For example,
            // group 2, 2 locales and localeIdx 1 give 2 * 3 + 2 = 8.
            int streamsIdx = group * (localeNames.length + 1) + ++localeIdx;
            // reopen unless the cached stream is still in front of the wanted entry
            boolean reopen = openStreams[streamsIdx] == null || streamPositions[streamsIdx] > packedOffset;
            pendingCloseSlot = -1;
            // When the entry at offsetsIdx ends its run (a -1 or the array end follows), the slot is
            // marked so closePendingStream drops the stream after readAll.
            if(offsetsIdx + 1 == entryOffsets[group].length || entryOffsets[group][offsetsIdx + 1] == -1)
                pendingCloseSlot = streamsIdx;
            if(openStreams[streamsIdx] != null)
            	if (reopen)  
            		closeQuietly(openStreams[streamsIdx]);
            	else
            		returnValue = openStreams[streamsIdx];
            if(reopen)
            {
                returnValue = new DataInputStream(openResource(fileName));
                openStreams[streamsIdx] = returnValue;
                streamPositions[streamsIdx] = 0;
            } else
            {
                // Reusing the cache turns packedOffset into the number of entries still to skip.
                // For example, a cached position of 2 and a wanted entry of 4 skip 2 entries and
                // then store 5.
                pos = streamPositions[streamsIdx];
                packedOffset -= pos;
            } 
            pos += packedOffset + 1;
            streamPositions[streamsIdx] = (short) pos;
            // Each entry is a 4-byte length followed by its bytes, so skipping reads the length
            // and skips that many bytes.
            for(int i = 0; i < packedOffset; i++)
            {
                returnValue.skipBytes(returnValue.readInt());
            }

            // The wanted entry's length is left for readAll, and the stream is positioned at its
            // first byte.
            pendingLength = returnValue.readInt();
        }
        catch(Exception e)
        {
            return null;
        }
        return returnValue;
    }

    /**
     * Called from readAll after a packed read. It clears the slot so the next request reopens the
     * file.
     */
    static void closePendingStream()
    {
        if(pendingCloseSlot >= 0)
        {
            closeQuietly(openStreams[pendingCloseSlot]);
            openStreams[pendingCloseSlot] = null;
            pendingCloseSlot = -1;
        }
    }

    /**
     * Exact, case-sensitive match. A null name matches nothing.
     */
    private static int findLocaleIndex(String localeName)
    {
        for(int i = 0; i < localeNames.length; i++)
            if(localeNames[i].equals(localeName))
                return i;

        return -1;
    }

    static boolean isPacked(int resourceID)
    {
        return resourceID - resourceNames.length >= 0;
    }

    /**
     * Returns the plain path, or the group name and position, prefixed by the flag label when one
     * was read.
     */
    static String describe(int resourceID)
    {
        int entry = resourceID - resourceNames.length;
        if(entry < 0)
            return resourceNames[resourceID];
        String packedDes = groupNames[entryGroups[entry] & 0xff] + " position: " + entryPositions[entry];
        int flagIndex = findFlagIndex(resourceID);
        if (flagIndex >= 0)
        {
	        String flagLabel = flagLabels[flagIndex];
	        if (flagLabel != null)
	        	return flagLabel + " packed " + packedDes;
        }
        return packedDes;
    }
    
    private static final boolean verbose = false;
    private static final int bufferSize = 1000;
    /**
     * Handed from readPackedStream to readAll. It is -1 when no packed read is pending.
     */
    private static int pendingLength = -1;
}
