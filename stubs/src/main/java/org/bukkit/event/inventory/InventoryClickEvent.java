package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's InventoryClickEvent: a player clicks a slot of the inventory it has open
 * or of its own inventory below it. */
public class InventoryClickEvent extends Event {
    private final Player player;
    private final Inventory inventory;
    private final Inventory clickedInventory;
    private final int slot;
    private final boolean rightClick;

    public InventoryClickEvent(Player player, Inventory inventory, Inventory clickedInventory, int slot,
            boolean rightClick) {
        this.player = player;
        this.inventory = inventory;
        this.clickedInventory = clickedInventory;
        this.slot = slot;
        this.rightClick = rightClick;
    }

    /** The stand-in has no separate view: the open inventory carries the title. */
    public Inventory getView() {
        return inventory;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Inventory getClickedInventory() {
        return clickedInventory;
    }

    public Player getWhoClicked() {
        return player;
    }

    public ItemStack getCurrentItem() {
        // A null clicked inventory throws here, while Bukkit gives null for a click outside the
        // window.
        return clickedInventory.getItem(slot);
    }

    public int getSlot() {
        return slot;
    }

    public boolean isRightClick() {
        return rightClick;
    }
}
