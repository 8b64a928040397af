/*
 * Stand-in for the TakePhoto library (com.jph.takephoto), which no registry here serves: only the
 * members this app calls, written from its callers.
 */
package com.jph.takephoto.model;

/**
 * The path of the compressed photo, null when taking it failed.
 */
public class TResult {

    private final String path;

    public TResult(String path) {
        this.path = path;
    }

    public String getPath() {
        return path;
    }
}
