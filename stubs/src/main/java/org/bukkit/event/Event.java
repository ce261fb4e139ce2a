package org.bukkit.event;

/** Stand-in for Bukkit's Event, with the cancelled flag that the events here share. */
public class Event {
    /**
     * Every event here can be cancelled, unlike Bukkit, where only Cancellable ones can.
     */
    private boolean cancelled;

    public boolean isCancelled() {
        return cancelled;
    }

    public void setCancelled(boolean cancelled) {
        this.cancelled = cancelled;
    }
}
