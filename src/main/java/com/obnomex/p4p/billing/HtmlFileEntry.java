/*
 * Holds one named entry of the config's filesHTML object: its optional url and its modified time,
 * parsed with the owning AppConfig's formatter. A missing or malformed modified value throws
 * ParseException.
 */
package com.obnomex.p4p.billing;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONObject;

public final class HtmlFileEntry {

    final AppConfig owner;

    public final String name;
    public final String url;
    public final Date modified;

    public HtmlFileEntry(AppConfig owner, String name, JSONObject json) throws ParseException {
        this.owner = owner;

        this.name = name;
        this.url = json.optString("url", null);
        this.modified = owner.dateFormat.parse(json.optString("modified", ""));
    }

}
