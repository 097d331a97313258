package com.vallerio.filechooser;

/**
 * One row of the file chooser: a folder, a file or the ".." entry. data is the row's second line
 * (the "folder" or "parent directory" text, or the file size). Folders sort first, then rows sort
 * by name, ignoring case.
 */
public class FileItem implements Comparable<FileItem> {

    private String name;
    private String data;
    private String path;
    private boolean folder;
    private boolean parent;

    public FileItem(String name, String data, String path, boolean folder, boolean parent) {
        this.name = name;
        this.data = data;
        this.path = path;
        this.folder = folder;
        this.parent = parent;
    }

    public String getName() {
        return name;
    }

    public String getData() {
        return data;
    }

    public String getPath() {
        return path;
    }

    public boolean isFolder() {
        return folder;
    }

    public boolean isParent() {
        return parent;
    }

    @Override
    public int compareTo(FileItem other) {
        if (folder != other.folder) {
            return folder ? -1 : 1;
        }
        return name.compareToIgnoreCase(other.name);
    }
}
