// Stand-in for the host application's file store: files kept under a local directory (system property deluge.file.root).
package com.zoho.creator.deluge.livedata;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

/**
 * A stored file is named by its path relative to the root directory (by default
 * deluge-files under java.io.tmpdir); paths that lead outside the root are refused. A file's
 * details are a map with "status" ("success" or "failure"), and on success "filename" and
 * "actualFileName" (the file's name), "filecontent" (byte[]) and "filelength" (int); on failure
 * "message" says why.
 */
public class DelugeFileSource {

    public static final String ROOT_PROPERTY = "deluge.file.root";
    private static final String STATUS = "status";
    private static final String FAILURE = "failure";
    /** The size cap of getFileOrImageDetailsMapWithSizeRestr: 50 MB. */
    private static final int DEFAULT_MAX_SIZE = 50 * 1024 * 1024;

    private final Path root;

    public DelugeFileSource() {
        String configured = System.getProperty(ROOT_PROPERTY);
        this.root = (configured != null ? Paths.get(configured)
                : Paths.get(System.getProperty("java.io.tmpdir"), "deluge-files")).toAbsolutePath().normalize();
    }

    /** The store's directory, absolute. */
    public Path getRoot() {
        return root;
    }

    public Map<String, Object> getFileOrImageDetailsMapWithSizeRestr(String filePath, String scope) {
        return getFileDetailsWithSizeRestr(filePath, scope, true, DEFAULT_MAX_SIZE, -1);
    }

    /** The file's details, or a failure when it is missing, unreadable or (if restricted) larger than maxSize bytes. */
    public Map<String, Object> getFileDetailsWithSizeRestr(String filePath, String scope, boolean restrictSize,
            int maxSize, int lineNumber) {
        Map<String, Object> details = new HashMap<>();
        Path file = resolve(filePath);
        try {
            if (file == null || !Files.isRegularFile(file)) {
                return failure(details, "No such file: " + filePath);
            }
            if (restrictSize && Files.size(file) > maxSize) {
                return failure(details, "File " + filePath + " is larger than " + maxSize + " bytes");
            }
            byte[] content = Files.readAllBytes(file);
            details.put(STATUS, "success");
            details.put("filename", file.getFileName().toString());
            details.put("actualFileName", file.getFileName().toString());
            details.put("filecontent", content);
            details.put("filelength", content.length);
            return details;
        } catch (IOException e) {
            return failure(details, "Cannot read " + filePath + ": " + e.getMessage());
        }
    }

    private static Map<String, Object> failure(Map<String, Object> details, String message) {
        details.put(STATUS, FAILURE);
        details.put("message", message);
        return details;
    }

    public boolean isFailureStatus(Map<String, Object> fileDetails) {
        return fileDetails == null || FAILURE.equals(fileDetails.get(STATUS));
    }

    /** Uploads land directly in the store, so a value names its file already and is returned as it is. */
    public Object getTempFileValue(Object value, Number componentType, Long componentId) {
        return value;
    }

    /**
     * The stored path of each file the value names (a path, or a list of them); throws
     * IllegalArgumentException for a file not in the store.
     */
    public Object getZFSFilePathValue(Object value, Number componentType, Long adminZuid) {
        if (value instanceof java.util.List) {
            java.util.List<Object> paths = new java.util.ArrayList<>();
            for (Object each : (java.util.List<?>) value) {
                paths.add(getZFSFilePathValue(each, componentType, adminZuid));
            }
            return paths;
        }
        String path = value == null ? null : getFilePath(value.toString(), null);
        if (path == null) {
            throw new IllegalArgumentException("Not a stored file: " + value);
        }
        return path;
    }

    /** The file's path relative to the root, or null when the store has no such file. */
    public String getFilePath(String filePath, String scope) {
        Path file = resolve(filePath);
        return file != null && Files.isRegularFile(file) ? root.relativize(file).toString().replace('\\', '/') : null;
    }

    private Path resolve(String filePath) {
        if (filePath == null || filePath.isEmpty()) {
            return null;
        }
        Path file = root.resolve(filePath.startsWith("/") ? filePath.substring(1) : filePath).normalize();
        return file.startsWith(root) ? file : null;
    }
}
