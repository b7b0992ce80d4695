/*
 * A mutable holder for what a share call sends. Text and subject are both nullable, and the list
 * of files keeps the order in which files were added.
 */
package games.my.mrgs;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * What to share: text, an optional subject, and files (files need a FileProvider in the manifest).
 */
public class MRGSShareOptions {

    @Nullable
    private String text;
    @Nullable
    private String subject;
    @NonNull
    private final List<File> files = new ArrayList<>();

    @Nullable
    public String getText() {
        return text;
    }

    public void setText(@Nullable String text) {
        this.text = text;
    }

    @Nullable
    public String getSubject() {
        return subject;
    }

    public void setSubject(@Nullable String subject) {
        this.subject = subject;
    }

    @NonNull
    public List<File> getFiles() {
        // Returns the live list, so any change the caller makes to it changes these options.
        return files;
    }

    /**
     * Duplicates are kept, and nothing checks that the file exists.
     */
    public void addFile(@NonNull File file) {
        files.add(file);
    }
}
