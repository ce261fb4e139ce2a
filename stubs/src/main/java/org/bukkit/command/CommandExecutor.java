package org.bukkit.command;

/** Stand-in for Bukkit's CommandExecutor: runs a command; false has the server send its usage. */
public interface CommandExecutor {
    boolean onCommand(CommandSender sender, Command command, String label, String[] args);
}
