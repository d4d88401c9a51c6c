/*
 * Holds one part of a multipart POST form: either a plain name and value field, or a file part
 * with a content type and file name. HttpRequest reads these parts when it builds the request
 * body.
 */
package net.vallara.common.http;

import java.io.File;
import java.io.InputStream;

public class FormPart {
    private String name;
    private String value;
    private String contentType; // mimetype
    private String fileName;
    private InputStream stream;
    private File file;

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * A part counts as a file part when either source is set. For a file part, HttpRequest reads
     * the stream if there is one, otherwise opens the file, and ignores the value.
     */
    public boolean isStreamOrFile() {
        return stream != null || file != null;
    }

    public String getContentType() {
        return contentType;
    }

    public String getFileName() {
        return fileName;
    }

    public InputStream getStream() {
        return stream;
    }

    public File getFile() {
        return file;
    }
}
