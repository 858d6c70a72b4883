/*
 * Holds an image entry as an int id and a name, which getPath and getId both return, plus a
 * checked flag.
 */
package com.evrarel.notes.data;

public class ItemData {

    private int id;
    private String name;

    public ItemData() {
    }

    public ItemData(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getPath() {
        return name;
    }

    /**
     * The id the adapter's selection keeps: the preselected ORIGINAL_PHOTOS are paths.
     */
    public String getId() {
        return name;
    }

    public boolean checked = false;

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        else if (!(o instanceof ItemData)) {
            return false;
        }

        ItemData item = (ItemData) o;
        // Equality and hashCode use only id, so two entries with the same id but different names
        // are equal.
        return id==item.id;
    }

    @Override
    public int hashCode() {
        return id;
    }
}
