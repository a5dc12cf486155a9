/*
 * Static helpers for the FTP and SFTP engines: path validation patterns, file-name extraction,
 * metadata construction with per-protocol default ports, and the invalid-user response.
 */
package com.zoho.deluge.v2.core.statement.ftp;

import java.nio.file.Path;
import java.nio.file.Paths;

public class FtpUtil {
    /**
     * Matches an absolute file path whose last segment has an alphanumeric extension: /docs/a.pdf
     * passes, while docs/a.pdf and /docs/ fail.
     */
    private static final String DOWNLOAD_REGEX = "^/([^/]+/)*[^/]+\\.[a-zA-Z0-9]+$";
    /**
     * Matches an empty string, the root, or an absolute directory ending in a slash, such as
     * /in/out/.
     */
    private static final String UPLOAD_REGEX = "^$|^/$|^(/[^/]+)+/$";

    public static String getFileName(String filePath) {
        // Returns the last path element, so /a/b.txt gives b.txt.
        Path path = Paths.get(filePath);
        return path.getFileName().toString();
    }

    public static boolean downloadPathValidation(String downloadPath) {
        return downloadPath.matches(DOWNLOAD_REGEX);
    }

    public static boolean uploadPathValidation(String uploadPath) {
        return uploadPath.matches(UPLOAD_REGEX);
    }

    public static FtpMetadata getFtpMetadata(String host, String port, String path, Object files, boolean isSftp) {
        return getFtpMetadata(host, port, path, files, isSftp, null, null);
    }

    public static FtpMetadata getFtpMetadata(String host, String port, String path, Object files, boolean isSftp, String username, String password) {
        // 21 for FTP and 22 for SFTP unless a port is given; a non-numeric port throws
        // NumberFormatException.
        int portNumber = isSftp ? 22 : 21;
        if (port != null) {
            portNumber = Integer.parseInt(port);
        }
        return new FtpMetadata(host, portNumber, username, password, path, files);
    }

    public static FtpResponseObject invalidUser(int statusCode) {
        return new FtpResponseObject(statusCode, "Invalid user");
    }

}
