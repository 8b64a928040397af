/* Stand-in for the TakePhoto library, which no registry here serves: the members this app calls. */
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
