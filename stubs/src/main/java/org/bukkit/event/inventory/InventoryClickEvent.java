package org.bukkit.event.inventory;

import org.bukkit.entity.Player;
import org.bukkit.event.Event;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;

/** Stand-in for Bukkit's InventoryClickEvent: a player clicks a slot of the inventory it has open. */
public class InventoryClickEvent extends Event {
    private final Player player;
    private final Inventory inventory;
    private final int slot;
    private final boolean rightClick;

    public InventoryClickEvent(Player player, Inventory inventory, int slot, boolean rightClick) {
        this.player = player;
        this.inventory = inventory;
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

    public Player getWhoClicked() {
        return player;
    }

    public ItemStack getCurrentItem() {
        return inventory.getItem(slot);
    }

    public int getSlot() {
        return slot;
    }

    public boolean isRightClick() {
        return rightClick;
    }
}
