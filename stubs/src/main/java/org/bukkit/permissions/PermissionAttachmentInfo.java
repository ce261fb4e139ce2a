package org.bukkit.permissions;

/** Stand-in for Bukkit's PermissionAttachmentInfo: one permission a player holds. */
public class PermissionAttachmentInfo {
    /**
     * No getValue, unlike Bukkit.
     */
    private final String permission;

    public PermissionAttachmentInfo(String permission) {
        this.permission = permission;
    }

    public String getPermission() {
        return permission;
    }
}
