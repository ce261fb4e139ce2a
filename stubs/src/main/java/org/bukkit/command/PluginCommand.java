package org.bukkit.command;

/** Stand-in for Bukkit's PluginCommand: a command declared in plugin.yml, run by its executor. */
public class PluginCommand extends Command {
    private CommandExecutor executor;

    public PluginCommand(String usage) {
        super(usage);
    }

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    public CommandExecutor getExecutor() {
        // Null until set. Bukkit defaults to the owning plugin.
        return executor;
    }
}
