package com.fendanor.ghostsoundsoffline;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * Descriptive fields of a playlist, which the playlist managers hand from the list they expand to
 * its expander, and the expander on to the list it builds.
 */
public abstract class PlaylistInfo {
    public String title;
    public String description;
    public String category;
    public String author;
    public String artwork;
    public String comment;
    public String extension;
    public String source;
    public String website;
    public String genre;
    public String owner;
    public String sourcePath;
    public String tags;
    public String language;
    public String options;
    public String fileDir;
    public String titleDir;
    public String descriptionDir;
    public String trackTypeDir;
    public String sourceDir;
    public String targetDir;
    public String mediaType;
    public String sortOrder;

    /**
     * Copies every descriptive field of another playlist or expander into this one.
     */
    void copyInfo(PlaylistInfo from) {
        try {
            // Only fields declared on PlaylistInfo are copied, not subclass fields such as id,
            // name or folder. A new descriptive field is copied once it is added here.
            for (Field field : PlaylistInfo.class.getDeclaredFields()) {
                if (!Modifier.isStatic(field.getModifiers())) {
                    // The fields are public, so access does not fail; references are copied.
                    field.set(this, field.get(from));
                }
            }
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }
}
