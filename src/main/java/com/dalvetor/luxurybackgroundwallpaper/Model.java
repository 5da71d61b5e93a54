package com.dalvetor.luxurybackgroundwallpaper;

/**
 * One card of the image pager.
 */
public class Model {

    private String title;
    private String desc;

    /**
     * Keeps title and desc as given; nothing here rejects null or empty.
     */
    public Model(String title, String desc) {
        this.title = title;
        this.desc = desc;
    }
}
