/*
 * Holds one part of a multipart form body, either a plain name/value field or a file part. The
 * file part's data comes from a stream or from a file.
 */
package net.vallara.ads.common.http;

import java.io.File;
import java.io.InputStream;

public class FormPart {
    private String name = "";
    private String value = "";
    private String contentType = "";
    private String fileName = "";
    private File file;
    private InputStream stream = null;

    public FormPart(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public String getName() {
        return name;
    }

    public String getValue() {
        return value;
    }

    /**
     * A part counts as a file when either a stream or a file is present; the stream is read in
     * preference to the file when the body is built.
     */
    public boolean isFile() {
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
