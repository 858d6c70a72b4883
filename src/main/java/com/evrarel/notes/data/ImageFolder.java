/*
 * Groups image paths under a folder that has a key, title, subtitle and time. Each entry is an
 * ItemData whose name serves as its path, and getPhotoPaths collects those names in insertion
 * order. Identity comes from key and subtitle together, and hashCode mixes the same two fields so
 * that equal folders hash alike.
 */
package com.evrarel.notes.data;

import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

public class ImageFolder {
    private String title;
    private String subtitle;
    private String key;
    private long time;
    private List<ItemData> items;

    public ImageFolder() {
        this.items = new ArrayList<>();
    }

    /**
     * The cover path is whatever setTitle stored; there is no separate cover field.
     */
    public String getCoverPath() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void addItem(int id, String title) {
        items.add(new ItemData(id, title));
    }

    public String getName() {
        return subtitle;
    }

    public List<String> getPhotoPaths() {
        List<String> list = new ArrayList<>(items.size());
        for (ItemData i : items) {
            list.add(i.getPath());
        }

        return list;
    }

    public void setTime(long timestamp) {
        this.time = timestamp;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public void setItems(List<ItemData> items) {
        this.items = items;
    }

    public List<ItemData> getItems() {
        return items;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o instanceof ImageFolder) {
            ImageFolder folder = (ImageFolder) o;
            // A folder with a null or empty key never equals another object, not even another
            // keyless folder with the same subtitle.
            boolean hasKey = !TextUtils.isEmpty(key);
            boolean folderHasKey = !TextUtils.isEmpty(folder.key);

            return hasKey && folderHasKey && TextUtils.equals(key, folder.key)
                    && TextUtils.equals(subtitle, folder.subtitle);
        }

        return false;
    }

    @Override
    public int hashCode() {
        int code;
        if (TextUtils.isEmpty(key)) {
            code = TextUtils.isEmpty(subtitle) ? 0 : subtitle.hashCode();
        } else {
            code = key.hashCode();
            if (!TextUtils.isEmpty(subtitle)) {
                // For example, key "a" and subtitle "b" give 31 * 97 + 98 = 3105.
                code = 31 * code + subtitle.hashCode();
            }
        }

        return code;
    }
}
