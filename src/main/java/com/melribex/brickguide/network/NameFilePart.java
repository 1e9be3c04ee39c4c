/*
 * Describes one file to upload as a multipart form part: the form field name, the file name sent
 * to the server, its media type string and the local file whose bytes form the part's body.
 */
package com.melribex.brickguide.network;

import java.io.File;

public class NameFilePart {
    public static final String MIME_JPG = "image/jpeg";
    public static final String MIME_PNG = "image/png";

    public String name;
    public String filename;
    public String mediaType;
    public File file;

    public NameFilePart() {
    }

    public NameFilePart(String name, String filename, String mediaType, File file) {
        this.name = name;
        this.filename = filename;
        this.mediaType = mediaType;
        this.file = file;
    }

}
