package org.bukkit;

/** Stand-in for Bukkit's Material: the item types the plugin and its messages.yml name. */
public enum Material {
    AIR, ARROW, BARRIER, GREEN_BED, RED_BED
}
