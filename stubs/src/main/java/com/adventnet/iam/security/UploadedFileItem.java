/* Stand-in for the host security layer's uploaded-file part (the host server is not available): the file
 * name and the bytes of one multipart file parameter. */
package com.adventnet.iam.security;

public class UploadedFileItem {

    private final String fileName;
    private final byte[] content;

    public UploadedFileItem(String fileName, byte[] content) {
        this.fileName = fileName;
        this.content = content;
    }

    public String getFileName() {
        return fileName;
    }
}
