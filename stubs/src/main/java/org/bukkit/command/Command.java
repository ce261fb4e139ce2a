package org.bukkit.command;

/** Stand-in for Bukkit's Command: a command with its usage text. */
public class Command {
    private final String usage;

    public Command(String usage) {
        this.usage = usage;
    }

    public String getUsage() {
        return usage;
    }
}
