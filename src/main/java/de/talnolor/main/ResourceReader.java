package de.talnolor.main;

import java.util.Enumeration;
import java.util.Hashtable;

import com.util.zip.decode.ZipDecoder;

import lombok.SneakyThrows;

/**
 * Allows reading the content of a binary resource table synchronously without
 * having to convert all of it to objects in memory. The constructor is passed
 * the binary content of the table, either zipped or plain. You can use the
 * methods of this class to directly read elements of the table.
 */
public final class ResourceReader {
    /**
     * Is the content of the file encoded in UTF-8?
     */
    private boolean utf8 = false;
    /**
     * Offset of the section header (0 if there is none)
     */
    private int extraOffset = 0;

    /**
     * Contents of the resource table
     */
    private byte data[];

    /**
     * Decode and read a binary resource table. Data that cannot be unzipped is
     * used as it is.
     */
    @SneakyThrows
    public ResourceReader(final byte[] data) {
        // decode zip archive
        try {
            // Any exception from the decoder counts as "not zipped", so corrupt zip data is also
            // kept as raw bytes instead of failing here.
            this.data = ZipDecoder.decode(data);
        } catch (final Exception e) {
            // zip decode failed, file was not zipped
            this.data = data;
        }

        // data somewhere?
        if (this.data.length < 2) {
            // A checked Exception, thrown without a throws clause through @SneakyThrows.
            throw new Exception("Empty Data");
        }

        // correct version?
        if (!isSupportedVersion()) {
            // Only format versions 5 and 6 are accepted, so isVersion6OrLater is effectively
            // "version is 6" for any constructed reader.
            throw new Exception("Wrong Data Version");
        }

        // char coding UTF-8?
        if (getEncoding().toUpperCase().equals("UTF-8")) {
            // The encoding name itself is read while utf8 is still false, so it is always decoded
            // as ISO-8859-1; only strings read after this line use UTF-8.
            this.utf8 = true;
        }

        // offset of the section header
        final int termOffset = readInt(70);
        // Zero at offset 70 means there is no terminology header, and the section header offset
        // stays 0.
        if (termOffset > 0) {
            // The section header offset is stored at byte 12 of the terminology header.
            this.extraOffset = readInt(termOffset + 12);

            // more than one level?
            if (getLevelCount() > 1) {
                // getLevelCount reads through extraOffset, so extraOffset must be assigned before
                // this check; resetting it to 0 makes getLevelCount report 1 and all block getters
                // return 0.
                this.extraOffset = 0;
            }
        }
    }

    /***** LOW LEVEL READING *****/
    // binary data to object

    /**
     * Read a 16-bit integer.
     *
     * @param offset
     *            Memory position from which to read
     * @return baked up Integer
     */
    public int readUnsignedShort(final int offset) {
        // Little-endian, range 0..65535; bytes 0x34, 0x12 give 0x1234 = 4660.
        return (data[offset + 0] & 0xFF) + ((data[offset + 1] & 0xFF) * 256);
    }

    /**
     * Read a normal 32-bit integer
     *
     * @param offset
     *            Memory position from which to read
     * @return baked up Integer
     */
    public int readInt(final int offset) {
        // Little-endian and signed: the int arithmetic wraps, so a top byte of 0x80 or more gives
        // a negative result, e.g. FF FF FF FF gives -1.
        return (data[offset + 0] & 0xFF) + ((data[offset + 1] & 0xFF) * 256)
                + ((data[offset + 2] & 0xFF) * 65536)
                + ((data[offset + 3] & 0xFF) * 16777216);
    }

    /**
     * Read one Byte
     *
     * @param offset
     *            Memory position from which to read
     * @return the byte at that position
     */
    public byte readByte(final int offset) {
        // Java bytes are signed, so values above 0x7F come back negative.
        return data[offset];
    }

    /**
     * Read a null-terminated string from the memory, decoded as UTF-8 or
     * ISO-8859-1 depending on the table's encoding.
     *
     * @param offset
     *            Memory position from which to read
     */
    public String readString(final int offset) {
        // The scan runs until a zero byte; the terminator is not counted in the decoded length.
        // Without a zero byte it runs past the array end.
        int posIndex;

        // find the end of the string
        for (posIndex = 0; data[offset + posIndex] != 0; posIndex++) {
            // do nothing
        }

        // return the decoded string
        return utf8 ? StringUtils.decodeUtf8(data, offset, posIndex)
                : StringUtils.bytesToLatin1(data, offset, posIndex);
    }

    /**
     * Reads from the array until the first '0' or 'maxLen' bytes.
     */
    public String readStringLimited(final int offset, final int maxLen) {
        // Stops at the first zero or after maxLen bytes, so a fixed-size field needs no
        // terminator.
        int posIndex = 0;
        while (posIndex < maxLen && data[offset + posIndex] != 0) {
            posIndex++;
        }
        // return string
        return utf8 ? StringUtils.decodeUtf8(data, offset, posIndex)
                : StringUtils.bytesToLatin1(data, offset, posIndex);
    }

    /**
     * Read and return the raw memory contents.
     * 
     * @return the array
     */
    public byte[] getData() {
        // The internal array itself is returned, so changes to it are seen by every later read.
        return data;
    }

    /****** RESOURCE HEADER ******/

    /**
     * Checks the version number of the data for compatibility.
     * 
     * @return {@code true} if our implementation can read the data,
     *         {@code false} otherwise.
     */
    public boolean isSupportedVersion() {
        // Header word 0 is the format version.
        return readUnsignedShort(0) == 5 || readUnsignedShort(0) == 6;
    }

    /**
     * Checks the version number of the data version 6 or later.
     * 
     * @return {@code true} if the data has version 6 or later, {@code false}
     *         otherwise.
     */
    public boolean isVersion6OrLater() {
        // Version 6 adds the key/value table used by getEntryMap and findValue.
        return readUnsignedShort(0) >= 6;
    }

    /**
     * Read the resource table: extensions code
     *
     * @return Extension Code of the file
     */
    public String getShortCode() {
        // Six-byte field starting at offset 48; it may fill all six bytes without a terminator.
        return readStringLimited(48, 6);
    }

    /**
     * Read resource table: Number of content elements
     *
     * @return Element number
     */
    public int getCount() {
        return readUnsignedShort(44);
    }

    /**
     * Read the resource table: destination name
     *
     * @return Destination name
     */
    public String getDestinationName() {
        // Header string fields hold 16-bit offsets relative to the string table, not absolute
        // positions.
        return readStringFromTable(readUnsignedShort(16));
    }

    /**
     * Read the resource table: destination id
     *
     * @return Destination id
     */
    public String getDestinationId() {
        return readStringFromTable(readUnsignedShort(18));
    }

    /**
     * Read resource table: destination type
     *
     * @return Destination type
     */
    public int getDestinationType() {
        return readUnsignedShort(20);
    }

    /**
     * Read resource table: destination coordinates
     *
     * @return [2]-array with the two coordinates
     */
    public int[] getDestinationCoordinates() {
        return new int[] {
            readInt(22), 
            readInt(26)
        };

    }

    /**
     * Read resource board: number of entry tables
     *
     * @return number of entries
     */
    public int getEntryCount() {
        return readUnsignedShort(30);
    }

    /**
     * Read the resource table: start name
     *
     * @return Start name
     */
    public String getStartName() {
        return readStringFromTable(readUnsignedShort(2));
    }

    /**
     * Read the resource table: start id
     *
     * @return Start id
     */
    public String getStartId() {
        return readStringFromTable(readUnsignedShort(4));
    }

    /**
     * Read resource table: start type
     *
     * @return Start type
     */
    public int getStartType() {
        return readUnsignedShort(6);
    }

    /**
     * Read resource table: start coordinates
     *
     * @return [2]-array with the two coordinates
     */
    public int[] getStartCoordinates() {
        return new int[] {
            readInt(8), 
            readInt(12) 
        };
    }

    /**
     * Read resource table: summary
     *
     * @return Summary
     */
    public String getSummary() {
        return readStringFromTable(readUnsignedShort(46));
    }

    /**
     * Read the resource table: message text. No header field holds one, so the text is empty.
     *
     * @return ""
     */
    public String getMessage() {
        return "";
    }

    /****** INDICATOR LOGIC ******/

    /**
     * Read indicator table: compressed
     *
     * @return true, if the data is compressed
     */
    public boolean isCompressed() {
        // Flag word at offset 66: bit 0 compressed, bit 1 indexed, bit 2 checksummed.
        return ((readInt(66) & 1) == 1);
    }

    /**
     * Read the resource table: Indexed
     *
     * @return true, if the data are indexed
     */
    public boolean isIndexed() {
        return ((readInt(66) & 2) == 2);
    }

    /**
     * Read the resource table: editor
     *
     * @return Editor or "---"
     */
    public String getEditor() {
        // get terminology header
        final int termOffset = readInt(70); // 0=none

        // ok?
        if ((termOffset != 0) && (readInt(termOffset + 0) >= 20)) {
            // The first int of the terminology header is its length; a field is read only if the
            // header is long enough to contain it, e.g. the 2-byte field at +18 needs at least 20
            // bytes.
            return readStringFromTable(readUnsignedShort(termOffset + 18));
        }
        // not defined
        return "---";
    }

    /**
     * Read the resource table: editor of indexed data
     *
     * @return Editor or "---"
     */
    public String getEditorIndexed() {
        // get terminology header
        final int termOffset = readInt(70); // 0=none

        // ok?
        if ((termOffset != 0) && (isIndexed())
                && (readInt(termOffset + 0) >= 28)) {
            // Shares the field at +26 with getAuthor; the indexed flag decides which meaning
            // applies.
            return readStringFromTable(readUnsignedShort(termOffset + 26));
        }
        // not defined
        return "---";
    }

    /**
     * Read the resource table: editor detail of indexed data
     *
     * @return Editor detail or "---"
     */
    public String getEditorDetail() {
        // get terminology header
        final int termOffset = readInt(70); // 0=none

        // ok?
        if ((termOffset != 0) && (isIndexed())
                && (readInt(termOffset + 0) >= 30)) {
            return readStringFromTable(readUnsignedShort(termOffset + 28));
        }
        // not defined
        return "---";
    }

    /**
     * Read the resource table: author of non-indexed data
     *
     * @return Author or "---"
     */
    public String getAuthor() {
        // get terminology header
        final int termOffset = readInt(70); // 0=none

        // ok?
        if ((termOffset != 0) && (!isIndexed())
                && (readInt(termOffset + 0) >= 28)) {
            // Same field as getEditorIndexed, used when the indexed flag is clear.
            return readStringFromTable(readUnsignedShort(termOffset + 26));
        }
        // not defined
        return "---";
    }

    /**
     * Read the resource table: author detail of non-indexed data
     *
     * @return Author detail or "---"
     */
    public String getAuthorDetail() {
        // get terminology header
        final int termOffset = readInt(70); // 0=none

        // ok?
        if ((termOffset != 0) && (!isIndexed())
                && (readInt(termOffset + 0) >= 30)) {
            return readStringFromTable(readUnsignedShort(termOffset + 28));
        }
        // not defined
        return "---";
    }

    /**
     * Read the resource table: (zero-based) special index
     *
     * @return index or -1
     */
    public int getSpecialIndex() {
        // get terminology header
        final int termOffset = readInt(70); // 0=none

        // ok?
        if ((termOffset != 0) && (readInt(termOffset + 0) >= 32)) {
            final int index = readUnsignedShort(termOffset + 30);
            // 65535 is the "no index" marker and maps to -1.
            return (index != 65535) ? index : -1;
        }
        // not defined
        return -1;
    }

    /**
     * Read the resource table: encoding used
     *
     * @return encoding, "iso-8859-1" if not defined
     */
    private String getEncoding() {
        // get terminology header
        final int termOffset = readInt(70); // 0=none

        // ok?
        if ((termOffset != 0) && (readInt(termOffset + 0) >= 34)) {
            // Headers shorter than 34 bytes fall back to ISO-8859-1.
            return readStringFromTable(readUnsignedShort(termOffset + 32));
        }
        // not defined
        return "iso-8859-1";
    }

    /**
     * Read the resource table: ld in terminology header
     *
     * @return ld or "---"
     */
    public String getLd() {
        // get terminology header
        final int termOffset = readInt(70); // 0=none

        // ok?
        if ((termOffset != 0) && (readInt(termOffset + 0) >= 36)) {
            return readStringFromTable(readUnsignedShort(termOffset + 34));
        }
        // not defined
        return "---";
    }

    /**
     * Read the resource table: return entry
     *
     * @param offset
     *            Position relative to the string table
     * @return Entry in the string table
     */
    public String readStringFromTable(final int offset) {
        // get string table
        final int termOffset = readInt(36);
        // The string table's absolute start is stored at offset 36.
        return readString(termOffset + offset);
    }

    /**
     * Read resource table: number of addresses
     */
    public int getOffsetCount() {
        return readUnsignedShort(40);
    }

    /**
     * Read resource table: number of table-entries
     *
     * @return number of table entries
     */
    public int getSubCount() {
        return readUnsignedShort(42);
    }

    /**
     * Read the resource table: data size from the terminology header
     */
    public int getDataSize() {
        // get (first) terminology header
        final int termOffset = readInt(70);
        // check:
        return (termOffset == 0) ? 0 : readInt(termOffset + 4);
    }

    /**
     * Read resource table: number of resource pages
     */
    public int getPageCount() {
        // get (first) terminology header
        final int termOffset = readInt(70);
        // check:
        return (termOffset == 0) ? 0 : readUnsignedShort(termOffset + 16);
    }

    /**
     * Read the resource table: sequence number
     *
     * @return sequence number, or -1 without terminology header
     */
    public int getSeqNr() {
        // get (first) terminology header
        final int termOffset = readInt(70);
        // check:
        return (termOffset == 0) ? -1 : readUnsignedShort(termOffset + 8);
    }

    /**
     * Read the resource table: ident of the result
     *
     * @return ident string or NULL
     */
    public String getIdent() {
        // get (first) terminology header
        final int termOffset = readInt(70);
        // check:
        return (termOffset == 0) ? null : readStringFromTable(readUnsignedShort(termOffset+10));
    }

    /***** SECTION HEADER *****/

    /**
     * Read the resource table: Offset of the section header
     */
    public int getSectionOffset() {
        return extraOffset;
    }

    /**
     * Read the resource table: number of levels in the index structure
     */
    public int getLevelCount() {
        // Without a section header the structure counts as a single level.
        return (extraOffset == 0) ? 1 : readUnsignedShort(extraOffset + 0);
    }

    /**
     * Read the resource table: head block Size
     */
    public int getBlockSize() {
        // A level count of 0 uses fixed values: block size 4, offset 8, length 8.
        return (extraOffset == 0) ? 0 : ((getLevelCount() == 0) ? 4
                : readUnsignedShort(extraOffset + 4));
    }

    /**
     * Read the resource table: head block offset
     */
    public int getBlockOffset() {
        return (extraOffset == 0) ? 0 : ((getLevelCount() == 0) ? 8
                : readUnsignedShort(extraOffset + 6));
    }

    /**
     * Read the resource table: head block length
     */
    public int getBlockLength() {
        return (extraOffset == 0) ? 0 : ((getLevelCount() == 0) ? 8
                : readUnsignedShort(extraOffset + 8));
    }

    /**
     * Read resource table: extra count, only present if the head block is
     * larger than 10 bytes
     */
    public int getExtraCount() {
        // With no section header the block size is 0, so this returns 0 without reading.
        return (getBlockSize() <= 10) ? 0 : readUnsignedShort(extraOffset + 10);
    }

    /**
     * Read resource table: end offset of the section
     */
    public int getEndOffset() {
        // The end offset is stored relative to the section header; e.g. 0x200 plus a stored 0x40
        // gives 0x240.
        return extraOffset + readUnsignedShort(extraOffset + 12);
    }

    /***** STACK DATA *****/

    /**
     * Read the resource table: offset of the first table (type 0 or 1), or 0
     */
    public int getTableOffset() {
        // get (first) terminology header
        final int termOffset = readInt(70);
        // check:
        int theOffset = 0;
        // The table offset field sits at +20 and needs a header of at least 24 bytes.
        if ((termOffset != 0) && (readInt(termOffset + 0) >= 24)) {
            // read table offset
            theOffset = readInt(termOffset + 20);
            // check if type correct
            if ((getTableType(theOffset) != 0) && (getTableType(theOffset) != 1)) {
                // Any type other than 0 or 1 is treated as "no table", so callers only see 0 or a
                // valid table.
                theOffset = 0;
            }
        }
        // return it
        return theOffset;
    }

    /**
     * Read a table: type
     */
    public int getTableType(final int offset) {
        return readUnsignedShort(offset + 0);
    }

    /**
     * Collects the entries of all entry tables whose flags (bits 0 and 1) are
     * set, keyed by their name.
     *
     * @return An enumeration of the absolute offsets of these entries as
     *         Integer objects.
     */
    public Enumeration getMessages() {
        // Keyed by entry name, so of entries sharing a name only the last one visited is kept;
        // Hashtable gives no enumeration order.
        final Hashtable hash = new Hashtable();

        final int tOffset = getTableOffset();

        // gibt es sie?
        if (tOffset == 0) {
            // No table gives an empty enumeration, never null.
            return hash.elements();
        }

        // run through all entry tables
        int rOffset;
        final int pancount = getEntryCount();
        // Tables run from last to first; slot i (1-based) is a 16-bit offset at tOffset + 2 +
        // 2*(i-1), e.g. table 3 at tOffset + 6. Entry offsets are relative to tOffset, and 0 ends
        // a chain.
        for (int selectpan = pancount; selectpan > 0; selectpan--) {
            // read first entry of the table
            rOffset = readUnsignedShort(tOffset 
                + 2 + ((selectpan - 1) 
                    * 2));

            // run through all entries of the chain
            while (rOffset != 0) {
                // store only if flagged
                if ((readUnsignedShort(tOffset + rOffset + 4) & 3) > 0) {
                    // Entry layout: +4 flags, +10 name, +16 next-entry link.
                    hash.put(readStringFromTable(
                            readUnsignedShort(tOffset + rOffset + 10)),
                            new Integer(tOffset + rOffset));
                }

                // read further
                rOffset = readUnsignedShort(tOffset + rOffset + 16);
            }
        }

        // return enumaration
        return hash.elements();
    }

    /**
     * Checks whether any of the entry tables has a first entry.
     *
     * @return true if at least one entry exists.
     */
    public boolean hasHimMessages() {
        // table
        final int tOffset = getTableOffset();
        if (tOffset == 0) {
            return false;
        }

        // run through
        int rOffset;
        for (int selectpan = getEntryCount(); selectpan > 0; selectpan--) {
            // read first entry of the table
            rOffset = readUnsignedShort(tOffset 
                + 2 + ((selectpan - 1) 
                    * 2));

            // something there?
            if (rOffset != 0) {
                // Only checks that a chain is non-empty; unlike getElements, the flags are
                // ignored.
                return true;
            }
        }

        // with nothing
        return false;
    }

    /****** node data ******/

    /**
     * Get short name for stack data node
     *
     * @param offset
     *            Memory position of the entry
     */
    public String getStringAt(final int offset) {
        // return it
        return readStringFromTable(readUnsignedShort(offset + 0));
    }

    /**
     * Get parent entry (zero-based) index of a stack data node
     *
     * @param offset
     *            Memory position of the entry
     * @return index or -1
     */
    public int getMessageSection(final int offset) {
        final int index = readUnsignedShort(offset + 2);
        // 65535 marks a node without parent.
        return (index == 65535) ? -1 : index;
    }

    /**
     * Gets whether the stack node is hidden
     *
     * @param offset
     *            Memory position of the entry
     */
    public boolean isGlobalMessage(final int offset) {
        // flag bit 0
        return ((readUnsignedShort(offset + 4) & 1) > 0);
    }

    /**
     * Get one of the two key names of the stack node.
     *
     * @param offset
     *            Memory position of the entry
     * @param version6
     *            selects the name at offset 6 instead of offset 8
     */
    public String getKeyName(final int offset, final boolean version6) {
        // read correct label
        return readStringFromTable(readUnsignedShort(offset + ((version6) ? 6 
                : 8)));
    }

    /**
     * Get the description of the stack node
     *
     * @param offset
     *            Memory position of the entry
     */
    public String getDescriptionAt(final int offset) {
        return readStringFromTable(readUnsignedShort(offset + 12));
    }

    /**
     * Get the short string name of the stack node
     *
     * @param offset
     *            Memory position of the entry
     */
    public String getShortNameAt(final int offset) {
        return readStringFromTable(readUnsignedShort(offset + 14));
    }

    /**
     * Get hash with attributes for stack data node.
     *
     * @param offset Memory position of the entry
     * @see #getEntryMap
     */
    public Hashtable getAttributes(final int offset) {
        // only for table with attributes
        if (getTableType(getTableOffset()) != 1) {
            // Only table type 1 carries attributes; type 0 returns null.
            return null;
        }

        // read index
        return getEntryMap(readUnsignedShort(offset + 18));
    }

    /**
     * Get an entry of the key/value table.
     *
     * @param index
     *            Table index
     * @return {key,value}, or null if there is no key/value table
     * @see #getIndexMap
     * @see #getAttributes
     */
    public String[] getEntryPair(final int index) {
        // get terminology header
        final int termOffset = readInt(70); // 0=none

        // The key/value table offset is at +36 and needs a header of at least 40 bytes.
        if ((termOffset != 0) && (readInt(termOffset + 0) >= 40)) {
            // get key/value table
            final int offset = readInt(termOffset + 36);
            if (offset != 0) { // check to see if it even were
                // Each entry is 4 bytes, two 16-bit string offsets (key, value); index 3 starts at
                // offset + 12.
                final int entries = offset + (index * 4);

                // Read entry
                return new String[] {
                    readStringFromTable(readUnsignedShort(0 + entries)), 
                    readStringFromTable(readUnsignedShort(2 + entries)), };
            }
        }
        // not found
        return null;
    }

    /**
     * Return the hash table with key/value pairs starting at an index, up to
     * the first key "---".
     *
     * @param index
     *            first table index to scan (below 65536)
     * @return the table, or null before version 6
     * @see #getIndexMap
     * @see #getAttributes
     */
    public Hashtable getEntryMap(final int index) {
        // not available before version 6
        if (!isVersion6OrLater()) {
            // Returns null rather than an empty table for old data.
            return null;
        }

        final Hashtable hash = new Hashtable();
        // getEntryPair returns null when there is no key/value table, which ends the scan. The
        // scan also stops at key "---" or at index 65536.
        for (int count = index; count < 65536;) {
            // get key/value pair
            final String pair[] = getEntryPair(count);
            count++;

            // end?
            if (pair == null || pair[0].equals("---")) {
                // Any value of 65536 or more ends the loop.
                count = 999999; // end for now
            } else {
                // store entry
                hash.put(pair[0], pair[1]);
            }
        }

        // For duplicate keys the later entry overwrites the earlier one.
        return hash;
    }

    /**
     * Find the value for a specific key in the key/value table. Only
     * available from version 6 on.
     *
     * @param index
     *            zero-based index of the first item to look at
     * @param key
     *            the key to match
     * @see #getIndexMap
     * @see #getAttributes
     */
    public String findValue(int index, final String key) {
        // earlier version no attributes
        if (!isVersion6OrLater()) {
            return null;
        }

        // browse through
        for (; index < 65536; index++) {
            final String pair[] = getEntryPair(index);
            // "---" marks the end of a run of pairs.
            if (pair == null || pair[0].equals("---")) {
                return null; // end of table
            }
            // entry?
            if (pair[0].equals(key)) {
                // The first matching key wins, unlike getEntryMap, where later duplicates replace
                // earlier ones.
                return pair[1];
            }
        }

        // not found
        return null;
    }

    /**
     * Get the index table, if everything is available (returns null
     * otherwise).
     *
     * @see #isIndexed
     * @see #getTotalCount
     * @see #getAttributes
     */
    public Hashtable getIndexMap() {
        // get terminology header
        final int termOffset = readInt(70); // 0=none

        // check Version
        if ((termOffset != 0) && (readInt(termOffset + 0) >= 50)) {
            // read index
            return getEntryMap(readUnsignedShort(termOffset + 48));
        }

        // not available
        return null;
    }

    /**
     * Read the search index: total number of entries.
     *
     * @see #isIndexed
     * @see #getIndexMap
     * @see #getAttributes
     */
    protected int getTotalCount() {
        // get terminology header
        final int termOffset = readInt(70); // 0=none

        // check Version
        if ((termOffset != 0) && (readInt(termOffset + 0) >= 48)) {
            // at position
            return readInt(termOffset + 44);
        }

        // not available
        return 0;
    }

    /****** checksum ******/

    /**
     * Does the resource have a checksum?
     */
    public boolean isChecksummed() {
        // Bit 2 of the flag word at offset 66.
        return ((readInt(66) & 4) == 4);
    }

}
