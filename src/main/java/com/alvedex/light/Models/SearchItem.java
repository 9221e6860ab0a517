/*
 * Describes one searchable item by type code, resource string, name and optional contact
 * thumbnail, and supplies a default ranking weight for each type.
 */
package com.alvedex.light.Models;

import java.util.Arrays;

public class SearchItem {
    public static final byte AUDIO = 1, IMAGE = 2, VIDEO = 3, PDF = 4, DOC = 5, APP = 6,
            SETTINGS = 7, CONTACT = 8;
    static final byte INVALID = -1;
    /**
     * Indexed directly by type code, so it has CONTACT + 1 slots; slot 0 belongs to no type and
     * stays 0.
     */
    private static final int[] DEFAULT_WEIGHTS = new int[CONTACT + 1];

    static {
        DEFAULT_WEIGHTS[APP] = 8;
        DEFAULT_WEIGHTS[AUDIO] = 7;
        DEFAULT_WEIGHTS[VIDEO] = 7;
        DEFAULT_WEIGHTS[PDF] = 6;
        DEFAULT_WEIGHTS[DOC] = 5;
        DEFAULT_WEIGHTS[IMAGE] = DEFAULT_WEIGHTS[CONTACT] = 4;
        DEFAULT_WEIGHTS[SETTINGS] = 3;
    }

    /**
     * Returns len copies of the type's default weight, e.g. APP with len 3 gives [8, 8, 8]; a type
     * outside 0 to CONTACT or a negative len gives null.
     */
    static int[] getDefaultWeightArray(int type, int len) {
        if (type < 0 || type > CONTACT || len < 0) return null;
        int[] weights = new int[len];
        Arrays.fill(weights, getDefaultWeights(type));
        return weights;
    }

    private static int getDefaultWeights(int type) {
        return DEFAULT_WEIGHTS[type];
    }

    private String resource;
    private byte type;
    private String name;
    private String thumbnailUri = null;

    public SearchItem(byte type, String resource, String name) {
        this.resource = resource;
        this.type = type;
        this.name = name;
    }

    SearchItem(byte type, String resource, String name, String thumbnailUri) {
        this(type, resource, name);
        this.thumbnailUri = thumbnailUri;
    }

    public String getContactThumbnailUri() {
        return thumbnailUri;
    }

    public byte getType() {
        return type;
    }

    public String getResource() {
        return resource;
    }

    @Override
    public String toString() {
        return name + " " + type + " " + resource;
    }

    public String getName() {
        return name;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) return false;
        if (!(obj instanceof SearchItem)) return false;
        SearchItem item = (SearchItem) obj;
        // Two items are equal when this item's resource ends with the other's, e.g. one ending in
        // "/media/42" equals an item whose resource is "media/42".
        return this.getResource().endsWith(item.getResource());
    }
}
