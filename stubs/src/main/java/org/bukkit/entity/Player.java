/*
 * Unlike Bukkit's, this keeps messages, treats permissions as the exact strings given at join with
 * no plugin.yml defaults, fires no events on teleport or inventory calls, and returns null from
 * getOpenInventory when nothing is open.
 */
package org.bukkit.entity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;

import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;
import org.bukkit.inventory.Inventory;
import org.bukkit.permissions.PermissionAttachmentInfo;

/** Stand-in for Bukkit's Player: a player on the stand-in server that keeps what it was sent. */
public class Player implements CommandSender {
    private final String name;
    private final Set<String> permissions;
    private final List<String> messages = new ArrayList<>();
    private Location location;
    private final Inventory inventory;
    private Inventory openInventory;

    public Player(String name, Location location, Set<String> permissions) {
        this.name = name;
        this.location = location;
        this.permissions = permissions;
        this.inventory = new Inventory(36, name + "'s inventory");
    }

    public String getName() {
        return name;
    }

    /** As on an offline-mode server, the UUID comes from the name, so it stays across restarts. */
    public UUID getUniqueId() {
        return UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    public Location getLocation() {
        return location;
    }

    public void setLocation(Location location) {
        this.location = location;
    }

    public void teleport(Location location) {
        this.location = location;
        Server.print("[" + name + "] teleported to " + location);
    }

    @Override
    public void sendMessage(String message) {
        messages.add(message);
        Server.print("[" + name + "] " + message);
    }

    public List<String> getMessages() {
        return messages;
    }

    @Override
    public boolean hasPermission(String permission) {
        return permissions.contains(permission);
    }

    public Set<PermissionAttachmentInfo> getEffectivePermissions() {
        return permissions.stream().map(PermissionAttachmentInfo::new).collect(Collectors.toSet());
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Inventory getOpenInventory() {
        return openInventory;
    }

    public void openInventory(Inventory inventory) {
        openInventory = inventory;
        Server.print("[" + name + "] opens " + inventory);
    }

    public void closeInventory() {
        openInventory = null;
        Server.print("[" + name + "] closes the inventory");
    }
}
