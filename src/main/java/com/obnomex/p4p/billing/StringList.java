package com.obnomex.p4p.billing;

import com.obnomex.util.TimeFormatter;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Arrays;

import org.json.JSONArray;

/** Simple sorted list of strings. */
public final class StringList implements CacheEntry {

    private JSONArray        json;

    private String[]         values;

    /** Creates an empty list. */
    public StringList() { values = new String[0]; json = new JSONArray(); }

    /** Parses a JSON array of strings. */
    public StringList(String content) { parse(content); }


    /** Reads and sorts the values; an unreadable array gives an empty list. */
    private void parse(String content) {
        try {
            json = new JSONArray(content);
            values = new String[json.length()];

            for (int i = 0; i < json.length(); i++) { values[i] = json.getString(i); }
            Arrays.sort(values, TimeFormatter.comparator());
        } catch (Throwable ex) {
            values = new String[0];
            json = new JSONArray();
        }
    }


    public final void readFrom(DataInput input) throws Throwable {
        // Only format version 1 is accepted; the raw json text is parsed again.
        if (input.readInt() != 1) { throw DataCache.OLD_VERSION_ERROR; }
        parse(input.readUTF());
    }

    @Override public final void write(DataOutput output) throws IOException {
        output.writeInt(1);
        // Writes the original array order, not the sorted values.
        output.writeUTF(json.toString());
    }

    /**
     * Returns the internal array, so any change a caller makes to it changes this list.
     */
    public final String[] getValues() { return values; }

}
