package com.peldavel.jitsdk.helper;

import com.tonyodev.fetch2.Download;

import org.joda.time.DateTime;

import java.io.Serializable;
import java.util.Map;

/**
 * One file of a YorCode app (or a ticketo coupon / promo code row).
 * A file map of the server holds FileId, Type (video|audio|image|book), Title, Filename,
 * Order, Downloadable, VisibleFrom, VisibleTill; the file is served under CONTENT_HOST.
 */
public class Content implements Serializable {

    public enum ContentType { video, audio, ticketo, book, image, promo }

    /**
     * Url is this host followed by Filename as given; no separator or encoding is added.
     */
    public static final String CONTENT_HOST = "https://contentapi.example/";

    public ContentType Type;
    public String Title;
    public String Url;
    public String Filename;
    public int Id;
    public Download download;
    public boolean downloadable;
    public DateTime visibleFromDate;
    public DateTime visibleTillDate;

    public Content(Map file, int tagId, int appId) {
        if (file.get("FileId") != null) {
            // FileId may arrive as any Number type, such as a Double; intValue drops the fraction.
            Id = ((Number) file.get("FileId")).intValue();
        }
        if (file.get("Filename") != null) {
            Filename = file.get("Filename").toString();
            Url = CONTENT_HOST + Filename;
        }
        // Anything other than a string equal to "true", ignoring case, reads as false.
        downloadable = file.get("Downloadable") != null && Boolean.parseBoolean(file.get("Downloadable").toString());
        if (file.get("VisibleFrom") != null) {
            // Joda parses ISO-8601 text; any other format throws here and aborts construction.
            visibleFromDate = new DateTime(file.get("VisibleFrom").toString());
        }
        if (file.get("VisibleTill") != null) {
            visibleTillDate = new DateTime(file.get("VisibleTill").toString());
        }
        try {
            // Lower-cased first, so "Video" and "VIDEO" both give video; a missing or unknown Type
            // leaves Type null.
            Type = ContentType.valueOf(file.get("Type").toString().toLowerCase());
        } catch (Exception e) {
            Type = null;
        }
        // a row without a known type or a file is skipped by the callers (Title == null)
        if (Type != null && Filename != null && file.get("Title") != null) {
            Title = file.get("Title").toString();
        }
    }

    /**
     * Built directly, without Id, Filename, download or visibility dates.
     */
    public Content(ContentType type, String url, String title) {
        this.Type = type;
        this.Url = url;
        this.Title = title;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof Content)) {
            return false;
        }
        Content c = (Content) o;
        // Only Type and Url count, so rows for the same file compare equal whatever their Title or
        // Id; hashCode uses the same two fields.
        return Type == c.Type && (Url == null ? c.Url == null : Url.equals(c.Url));
    }

    @Override
    public int hashCode() {
        return (Type == null ? 0 : Type.hashCode()) * 31 + (Url == null ? 0 : Url.hashCode());
    }
}
