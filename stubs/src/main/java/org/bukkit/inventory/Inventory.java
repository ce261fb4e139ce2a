package org.bukkit.inventory;

/** Stand-in for Bukkit's Inventory: a titled row of item slots. */
public class Inventory {
    private final String title;
    private final ItemStack[] items;

    /**
     * Any size is accepted here, unlike Bukkit.createInventory, which rejects a size that is not a
     * multiple of 9.
     */
    public Inventory(int size, String title) {
        this.title = title;
        this.items = new ItemStack[size];
    }

    public String getTitle() {
        return title;
    }

    public int getSize() {
        return items.length;
    }

    public ItemStack getItem(int slot) {
        return items[slot];
    }

    public void setItem(int slot, ItemStack item) {
        items[slot] = item;
    }

    @Override
    public String toString() {
        StringBuilder text = new StringBuilder("\"" + title + "\" (" + items.length + " slots)");
        for (int slot = 0; slot < items.length; slot++) {
            if (items[slot] != null) {
                text.append("\n  ").append(slot).append(": ").append(items[slot]);
            }
        }
        return text.toString();
    }
}
