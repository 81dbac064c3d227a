/*
 * Holds the path, file name and type of one file, fixed at construction and exposed through
 * getters only.
 */
package com.galrarel.androidtrade.bean;

/**
 * A file to upload: its path, its file name and its type.
 */
public class Image {
    private String path;
    private String name;
    private String type;

    public Image(String path, String name, String type) {
        this.path = path;
        this.name = name;
        this.type = type;
    }

    public String getPath() {
        return path;
    }

    public String getName() {
        return name;
    }

    public String getType() {
        return type;
    }
}
