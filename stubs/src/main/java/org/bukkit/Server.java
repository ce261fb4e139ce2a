/*
 * Stands in for a running Bukkit server, not for its Server interface: it loads one plugin through
 * plugin.yml, points Bukkit's static calls here and turns console lines into commands and events.
 */
package org.bukkit;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.bukkit.command.CommandSender;
import org.bukkit.command.PluginCommand;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.plugin.PluginManager;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitScheduler;

/**
 * Stand-in for the Minecraft server, not the real one: loads one plugin from its jar (or classes folder),
 * lets players join, type commands, click, chat and move from console lines, and runs 20 ticks a second.
 * Start: java -jar bukkit-standin.jar PLUGIN.jar, in the folder that holds plugins/NAME/.
 */
public class Server {
    final World world = new World("world");
    final Map<String, Player> players = new LinkedHashMap<>();
    final BukkitScheduler scheduler = new BukkitScheduler();
    PluginManager pluginManager;
    public final List<String> consoleMessages = new ArrayList<>();
    private final CommandSender console = new CommandSender() {
        @Override
        public void sendMessage(String message) {
            consoleMessages.add(message);
            print("[CONSOLE] " + message);
        }

        @Override
        public boolean hasPermission(String permission) {
            return true;
        }
    };
    private final File folder;
    private final URLClassLoader loader;
    private final YamlConfiguration description;
    private Map<String, PluginCommand> commands;
    private JavaPlugin plugin;

    public Server(File folder, File pluginFile) throws Exception {
        this.folder = folder;
        loader = new URLClassLoader(new URL[] {pluginFile.toURI().toURL()}, getClass().getClassLoader());
        try (var in = loader.findResource("plugin.yml").openStream()) {
            description = YamlConfiguration.loadConfiguration(new InputStreamReader(in, StandardCharsets.UTF_8));
        }
        Bukkit.server = this;
        enable();
    }

    public static void print(String text) {
        System.out.println(text.replaceAll("\u00a7.", ""));
    }

    private void enable() throws Exception {
        String name = description.getString("name");
        commands = new HashMap<>();
        for (String command : description.getConfigurationSection("commands").getKeys(false)) {
            commands.put(command,
                new PluginCommand(description.getString("commands." + command + ".usage", "/<command>")));
        }
        pluginManager = new PluginManager();
        // A new plugin instance comes from the same class loader each time, so its static fields
        // survive a reload, unlike Bukkit's.
        plugin = (JavaPlugin) loader.loadClass(description.getString("main")).getDeclaredConstructor().newInstance();
        plugin.init(name, new File(folder, "plugins/" + name), commands);
        print("Enabling " + name + " " + description.getString("version"));
        plugin.onEnable();
    }

    private void disable() {
        // Disabling cancels none of the plugin's scheduled tasks, which Bukkit would do.
        print("Disabling " + description.getString("name"));
        plugin.onDisable();
    }

    public void tick() {
        scheduler.tick();
    }

    /** Runs one console line; a failure in it is printed and the server goes on. */
    public void line(String line) {
        line = line.trim();
        String[] words = line.split("\\s+");
        String rest = line.substring(words[0].length()).trim();
        Player player = players.get(words[0]);
        try {
            if (words[0].isEmpty()) {
                return;
            } else if (words[0].startsWith("/")) {
                dispatch(console, line.substring(1));
            } else if (words[0].equals("join") && words.length > 1) {
                Set<String> permissions = Set.copyOf(Arrays.asList(words).subList(2, words.length));
                // No join event is fired, unlike on Bukkit.
                players.put(words[1], new Player(words[1], new Location(world, 0.5, 64, 0.5, 0, 0), permissions));
                print(words[1] + " joined the game");
            } else if (words[0].equals("reload")) {
                disable();
                enable();
            } else if (words[0].equals("stop")) {
                disable();
            } else if (player == null || words.length < 2) {
                print("Unknown line: " + line + " (join NAME [PERMISSION ...], NAME /COMMAND, NAME click SLOT [right], "
                    + "NAME give MATERIAL, NAME chat TEXT, NAME move X Y Z, /COMMAND, reload, stop)");
            } else if (words[1].startsWith("/")) {
                dispatch(player, rest.substring(1));
            } else if (words[1].equals("click")) {
                click(player, Integer.parseInt(words[2]), words.length > 3 && words[3].equals("right"));
            } else if (words[1].equals("give")) {
                Inventory inventory = player.getInventory();
                for (int slot = 0; slot < inventory.getSize(); slot++) {
                    if (inventory.getItem(slot) == null) {
                        inventory.setItem(slot, new ItemStack(Material.valueOf(words[2].toUpperCase())));
                        print(player.getName() + " gets " + words[2] + " in slot " + slot);
                        break;
                    }
                }
            } else if (words[1].equals("chat")) {
                chat(player, rest.substring(4).trim());
            } else if (words[1].equals("move")) {
                Location from = player.getLocation();
                Location to = new Location(world, Double.parseDouble(words[2]), Double.parseDouble(words[3]),
                    Double.parseDouble(words[4]), from.getYaw(), from.getPitch());
                PlayerMoveEvent event = new PlayerMoveEvent(player, to);
                pluginManager.callEvent(event);
                if (!event.isCancelled()) {
                    // Bukkit moves the player to the event's destination, which listeners may
                    // change; here the parsed position is always used.
                    player.setLocation(to);
                }
            }
        } catch (Exception e) {
            e.printStackTrace(System.out);
        }
    }

    private void dispatch(CommandSender sender, String text) {
        String[] words = text.split("\\s+");
        // Unlike Bukkit, the command's plugin.yml permission is not checked, and an unset executor
        // throws instead of defaulting to the plugin.
        PluginCommand command = commands.get(words[0].toLowerCase());
        if (command == null) {
            sender.sendMessage("Unknown command: /" + words[0]);
        } else if (!command.getExecutor().onCommand(sender, command, words[0],
                Arrays.copyOfRange(words, 1, words.length))) {
            sender.sendMessage(command.getUsage().replace("<command>", words[0]));
        }
    }

    /**
     * A slot past the open inventory is one of the player's own, which is shown below it. A click that no
     * listener cancels takes the item out of the clicked inventory.
     */
    private void click(Player player, int slot, boolean right) throws ReflectiveOperationException {
        Inventory inventory = player.getOpenInventory();
        if (inventory == null) {
            print(player.getName() + " has no inventory open");
            return;
        }
        Inventory clicked = inventory;
        if (slot >= inventory.getSize()) {
            clicked = player.getInventory();
            slot -= inventory.getSize();
        }
        InventoryClickEvent event = new InventoryClickEvent(player, inventory, clicked, slot, right);
        pluginManager.callEvent(event);
        if (!event.isCancelled() && clicked.getItem(slot) != null) {
            print("[" + player.getName() + "] takes " + clicked.getItem(slot));
            clicked.setItem(slot, null);
        }
    }

    /** As on a server, the chat event is called off the main thread; the line waits for it. */
    private void chat(Player player, String text) throws Exception {
        AsyncPlayerChatEvent event = new AsyncPlayerChatEvent(player, text);
        FutureTask<Void> call = new FutureTask<>(() -> {
            pluginManager.callEvent(event);
            return null;
        });
        new Thread(call, "Chat").start();
        call.get();
        // The broadcast ignores listener changes to message, format and recipients, which Bukkit
        // honours.
        if (!event.isCancelled()) {
            for (Player each : players.values()) {
                each.sendMessage("<" + player.getName() + "> " + text);
            }
        }
    }

    public static void main(String[] args) throws Exception {
        System.setProperty("java.util.logging.SimpleFormatter.format", "[%3$s] %4$s: %5$s%n");
        Server server = new Server(new File("."), new File(args[0]));
        BlockingQueue<String> lines = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
            try {
                for (String line = in.readLine(); line != null; line = in.readLine()) {
                    lines.add(line);
                }
            } catch (Exception ignored) {
                // the end of input stops the server as well
            }
            lines.add("stop");
        });
        reader.setDaemon(true);
        reader.start();
        long nextTick = System.nanoTime();
        while (true) {
            String line = lines.poll(Math.max(0, nextTick - System.nanoTime()), TimeUnit.NANOSECONDS);
            if (line != null) {
                server.line(line);
                if (line.trim().equals("stop")) {
                    return;
                }
            }
            if (System.nanoTime() >= nextTick) {
                server.tick();
                nextTick += 50_000_000L;
            }
        }
    }
}
