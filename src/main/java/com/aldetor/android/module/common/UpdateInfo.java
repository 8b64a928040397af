/*
 * Serializable holder for one app update's download URL, title, force flag, checksum string and
 * the Context it was created with, all set once by the constructor.
 */
package com.aldetor.android.module.common;

import android.content.Context;

import java.io.Serializable;

public class UpdateInfo implements Serializable {

    private static final long serialVersionUID = 123456789L;

    public String url;
    public String title;
    public boolean force;
    public Context context;
    public String md5;

    public UpdateInfo(Context context, String url, String title, boolean force,String md5) {
        this.context = context;
        this.url = url;
        this.title = title;
        this.force = force;
        this.md5 = md5;
    }
}
