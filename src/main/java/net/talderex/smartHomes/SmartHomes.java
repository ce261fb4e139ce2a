/*
 * Runs a Bukkit plugin that gives each player numbered home slots in a three-row chest menu and
 * saves them per player UUID in homes.yml. On enable, config.yml and messages.yml are replaced
 * with the copies bundled in the JAR, and the values from the previous files are laid over them.
 * The /home command opens the menu, and onInventoryClick turns clicks into setting, deleting,
 * renaming or teleporting to a home. Renaming and teleport countdowns span later events, so they
 * are tracked in per-player maps that the chat, move and scheduler callbacks read and clear. All
 * text, item names and item materials come from messages.yml, and behaviour flags come from
 * config.yml.
 */
package net.talderex.smartHomes;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.bukkit.Bukkit;
import org.bukkit.ChatColor;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.file.FileConfiguration;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.inventory.InventoryClickEvent;
import org.bukkit.event.player.AsyncPlayerChatEvent;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.ItemMeta;
import org.bukkit.permissions.PermissionAttachmentInfo;
import org.bukkit.plugin.java.JavaPlugin;
import org.bukkit.scheduler.BukkitTask;

public final class SmartHomes extends JavaPlugin implements Listener {
    private FileConfiguration config;
    private FileConfiguration messages;
    private FileConfiguration homes;
    private File homesFile;
    /**
     * Last page shown to each player, keyed by player name. Click handlers read it to turn a slot
     * back into a home index, so openHomeGUI must store it before the menu can be clicked.
     */
    private final Map<String, Integer> playerPages = new HashMap<>();
    /**
     * Home id awaiting a new display name from the player's next chat line. It is a concurrent map
     * because AsyncPlayerChatEvent reads and removes entries off the main thread.
     */
    private final Map<Player, String> renamingHome = new ConcurrentHashMap<>();
    /**
     * Running countdown task per player; at most one exists because startTeleport cancels any
     * earlier one first.
     */
    private final Map<Player, BukkitTask> teleportTasks = new HashMap<>();
    /**
     * Position each player stood at when their countdown began; onPlayerMove compares against it,
     * and an entry exists only while a countdown runs.
     */
    private final Map<Player, Location> teleportLocations = new HashMap<>();

    /**
     * Copies a bundled resource byte-for-byte over targetFile, replacing any existing file. A
     * missing resource logs a warning and leaves the target untouched, and copy errors are logged
     * rather than thrown.
     */
    private void saveResourceToFile(String resourcePath, File targetFile) {
        try (var inputStream = getResource(resourcePath)) {
            if (inputStream == null) {
                getLogger().warning("Resource nicht gefunden: " + resourcePath);
                return;
            }
            java.nio.file.Files.copy(inputStream, targetFile.toPath(), 
                java.nio.file.StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            getLogger().severe("Fehler beim Kopieren von " + resourcePath + ": " + e.getMessage());
        }
    }

    /**
     * Adds every key that exists in the bundled default but not in existingConfig, using the
     * default's value, and leaves existing values as they are. The file is written only when at
     * least one key was added.
     */
    private void updateConfig(String resourcePath, File existingFile, FileConfiguration existingConfig) {
        // Lade die Standard-Konfiguration aus der JAR
        var defaultStream = getResource(resourcePath);
        if (defaultStream == null) {
            getLogger().warning("Konnte Standard-Konfiguration nicht laden: " + resourcePath);
            return;
        }

        // The resource is read as UTF-8 explicitly, so non-ASCII text in the defaults does not
        // depend on the platform charset.
        var defaultConfig = YamlConfiguration.loadConfiguration(
            new InputStreamReader(defaultStream, StandardCharsets.UTF_8)
        );

        getLogger().info("Vergleiche " + resourcePath + "...");
        getLogger().info("Standard-Konfig hat " + defaultConfig.getKeys(true).size() + " Einträge");
        getLogger().info("Aktuelle Konfig hat " + existingConfig.getKeys(true).size() + " Einträge");

        boolean updated = false;

        // Gehe durch alle Einträge in der Standard-Konfiguration
        for (String key : defaultConfig.getKeys(true)) {
            // Wenn der Eintrag in der aktuellen Konfiguration fehlt
            if (!existingConfig.contains(key)) {
                var value = defaultConfig.get(key);
                existingConfig.set(key, value);
                getLogger().info("Neuer Eintrag hinzugefügt - " + key + ": " + value);
                updated = true;
            }
        }

        if (updated) {
            try {
                existingConfig.save(existingFile);
                getLogger().info(resourcePath + " wurde aktualisiert!");
            } catch (IOException e) {
                getLogger().severe("Fehler beim Speichern von " + resourcePath + ": " + e.getMessage());
            }
        } else {
            getLogger().info("Keine neuen Einträge gefunden in " + resourcePath);
        }
    }

    /**
     * Adds missing default keys like updateConfig, then rewrites the file text so that it follows
     * the bundled file's layout and comments, with the player's current values put back in.
     */
    private void updateConfigWithComments(String resourcePath, File targetFile, FileConfiguration currentConfig) {
        try {
            // Lade die neue Standardkonfiguration mit Kommentaren
            var defaultStream = getResource(resourcePath);
            if (defaultStream == null) {
                getLogger().warning("Konnte " + resourcePath + " nicht in der JAR finden!");
                return;
            }

            // Lese den Inhalt der Standardkonfiguration als String
            String defaultContent = new String(defaultStream.readAllBytes(), StandardCharsets.UTF_8);
            var defaultConfig = YamlConfiguration.loadConfiguration(
                new InputStreamReader(getResource(resourcePath), StandardCharsets.UTF_8)
            );
            defaultStream.close();

            // Lese den aktuellen Inhalt der Konfigurationsdatei als String
            String currentContent = new String(java.nio.file.Files.readAllBytes(targetFile.toPath()), StandardCharsets.UTF_8);
            List<String> lines = new ArrayList<>(Arrays.asList(currentContent.split("\n")));

            // Erstelle eine Map mit den aktuellen Werten
            Map<String, String> currentValues = new HashMap<>();
            // Takes a flat snapshot of the current leaf values before defaults are added, so only
            // values the user already had are put into the merged text.
            extractValues("", currentConfig, currentValues);

            // Prüfe auf fehlende Einträge und füge sie hinzu
            boolean updated = false;
            for (String key : defaultConfig.getKeys(true)) {
                if (!currentConfig.contains(key)) {
                    currentConfig.set(key, defaultConfig.get(key));
                    updated = true;
                    getLogger().info("Neuer Eintrag hinzugefügt zu " + resourcePath + ": " + key);
                }
            }

            // The save and merge happen only when something was added; otherwise the file on disk
            // stays exactly as the user left it.
            if (updated) {
                // Speichere die aktualisierte Konfiguration
                currentConfig.save(targetFile);

                // Lade die aktualisierte Konfiguration als String, um die Struktur zu erhalten
                String newContent = new String(java.nio.file.Files.readAllBytes(targetFile.toPath()), StandardCharsets.UTF_8);
                
                // Füge die aktuellen Werte in die neue Struktur ein
                String mergedContent = mergeContents(defaultContent, newContent, currentValues);
                
                // Schreibe den zusammengeführten Inhalt
                java.nio.file.Files.write(targetFile.toPath(), mergedContent.getBytes(StandardCharsets.UTF_8));
            }

        } catch (IOException e) {
            getLogger().severe("Fehler beim Aktualisieren von " + resourcePath + ": " + e.getMessage());
        }
    }

    /**
     * Flattens a section tree into dotted paths mapped to each leaf's toString(), recursing into
     * subsections. For example, teleport: {delay-seconds: 3} becomes "teleport.delay-seconds" ->
     * "3".
     */
    private void extractValues(String prefix, ConfigurationSection config, Map<String, String> values) {
        if (config == null) return;
        
        for (String key : config.getKeys(false)) {
            String fullPath = prefix.isEmpty() ? key : prefix + "." + key;
            if (config.isConfigurationSection(key)) {
                extractValues(fullPath, config.getConfigurationSection(key), values);
            } else {
                values.put(fullPath, config.get(key).toString());
            }
        }
    }

    /**
     * Rebuilds YAML text line by line from the default content. Comment and blank lines, and lines
     * without a colon, are copied unchanged. A key line whose derived path has a value in
     * currentValues is rewritten as its original indentation, the key, ": " and that value. Any
     * other line keeps the default text.
     */
    private String mergeContents(String defaultContent, String currentContent, Map<String, String> currentValues) {
        StringBuilder result = new StringBuilder();
        String[] defaultLines = defaultContent.split("\n");
        Map<String, String> processedPaths = new HashMap<>();
        String currentPath = "";

        for (String line : defaultLines) {
            String trimmedLine = line.trim();
            
            // Behalte Kommentarzeilen und Leerzeilen bei
            if (trimmedLine.startsWith("#") || trimmedLine.isEmpty()) {
                result.append(line).append("\n");
                continue;
            }

            // Verarbeite Schlüssel-Wert-Zeilen
            String[] parts = trimmedLine.split(":", 2);
            if (parts.length < 2) {
                result.append(line).append("\n");
                continue;
            }

            String key = parts[0].trim();
            // The key's first position in the raw line gives its indentation width, which
            // buildPath turns into nesting depth.
            int indent = line.indexOf(key);

            // Bestimme den aktuellen Pfad basierend auf der Einrückung
            String fullPath = buildPath(currentPath, key, indent);

            // Wenn wir einen Wert für diesen Pfad haben, verwenden wir ihn
            if (currentValues.containsKey(fullPath)) {
                result.append(line.substring(0, indent)).append(key).append(": ")
                      .append(currentValues.get(fullPath)).append("\n");
                processedPaths.put(fullPath, currentValues.get(fullPath));
            } else {
                // Verwende die Standardzeile für neue Einträge
                result.append(line).append("\n");
            }
        }

        return result.toString();
    }

    /**
     * Derives a dotted path from indentation, taking two spaces per level. At indent 0 the key is
     * a top-level path. Otherwise the first indent/2 segments of currentPath are kept and the key
     * is appended. For example, currentPath "teleport.delay", key "seconds" and indent 2 give
     * depth 1 and "teleport.seconds".
     */
    private String buildPath(String currentPath, String key, int indent) {
        if (indent == 0) {
            return key;
        }

        String[] pathParts = currentPath.split("\\.");
        StringBuilder fullPath = new StringBuilder();
        
        // Behalte nur die Teile des Pfades, die der aktuellen Einrückung entsprechen
        int depth = indent / 2;
        for (int i = 0; i < depth && i < pathParts.length; i++) {
            if (fullPath.length() > 0) fullPath.append(".");
            fullPath.append(pathParts[i]);
        }
        
        if (fullPath.length() > 0) fullPath.append(".");
        fullPath.append(key);
        
        return fullPath.toString();
    }

    /**
     * Reloads messages.yml from disk, first writing the bundled copy if the file is missing, and
     * logs how many entries sit under items.
     */
    private void reloadMessages() {
        File messagesFile = new File(getDataFolder(), "messages.yml");
        if (!messagesFile.exists()) {
            saveResource("messages.yml", false);
        }
        messages = YamlConfiguration.loadConfiguration(messagesFile);
        getLogger().info("Messages neu geladen - Items gefunden: " + 
            (messages.contains("items") 
            ? messages.getConfigurationSection("items").getKeys(false).size() 
            : 0));
    }

    /**
     * Startup order matters. The old files are backed up before saveResource overwrites them, and
     * the old values are read from those backups afterwards. If the copies were made later, the
     * user's settings would be lost.
     */
    @Override
    public void onEnable() {
        // Copy default configs if they don't exist
        if (!new File(getDataFolder(), "config.yml").exists()) {
            // saveDefaultConfig and saveResource(..., false) write the bundled files only when
            // none exist yet, so the loads below always have a file to read.
            saveDefaultConfig();
        }
        if (!new File(getDataFolder(), "messages.yml").exists()) {
            saveResource("messages.yml", false);
        }

        // Initial laden
        this.config = getConfig();
        File messagesFile = new File(getDataFolder(), "messages.yml");
        this.messages = YamlConfiguration.loadConfiguration(messagesFile);

        // Erstelle Backups der aktuellen Konfigurationen
        File configFile = new File(getDataFolder(), "config.yml");
        File configBackup = new File(getDataFolder(), "config.yml.old");
        File messagesBackup = new File(getDataFolder(), "messages.yml.old");

        try {
            // Backup erstellen
            if (configFile.exists()) {
                // Backups go to *.yml.old next to the originals and replace any leftover backup
                // from an earlier failed start.
                java.nio.file.Files.copy(configFile.toPath(), configBackup.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
            if (messagesFile.exists()) {
                java.nio.file.Files.copy(messagesFile.toPath(), messagesBackup.toPath(), java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }

            // Kopiere neue Versionen aus dem Plugin JAR
            saveResource("config.yml", true);
            saveResource("messages.yml", true);

            // Lade die neuen Konfigurationen
            var defaultConfig = YamlConfiguration.loadConfiguration(configFile);
            var defaultMessages = YamlConfiguration.loadConfiguration(messagesFile);

            // Lade die alten Werte
            var oldConfig = configBackup.exists() ? YamlConfiguration.loadConfiguration(configBackup) : null;
            var oldMessages = messagesBackup.exists() ? YamlConfiguration.loadConfiguration(messagesBackup) : null;

            // Übertrage die alten Werte in die neuen Konfigurationen
            if (oldConfig != null) {
                // Every leaf value from the old file is set on the new one, including keys the new
                // default no longer has. Section paths are skipped so that whole subtrees from the
                // old file do not replace new subtrees in one set.
                for (String key : oldConfig.getKeys(true)) {
                    if (!oldConfig.isConfigurationSection(key)) {
                        defaultConfig.set(key, oldConfig.get(key));
                    }
                }
            }

            if (oldMessages != null) {
                for (String key : oldMessages.getKeys(true)) {
                    if (!oldMessages.isConfigurationSection(key)) {
                        defaultMessages.set(key, oldMessages.get(key));
                    }
                }
            }

            // Speichere die aktualisierten Konfigurationen
            defaultConfig.save(configFile);
            defaultMessages.save(messagesFile);

            // Lösche die Backups
            configBackup.delete();
            messagesBackup.delete();

            // Lade die neuen Konfigurationen
            reloadConfig();
            this.config = getConfig();
            this.messages = YamlConfiguration.loadConfiguration(messagesFile);

        } catch (IOException e) {
            getLogger().severe("Fehler beim Aktualisieren der Konfigurationsdateien: " + e.getMessage());
            e.printStackTrace();
        }

        // Initialize homes file
        homesFile = new File(getDataFolder(), "homes.yml");
        if (!homesFile.exists()) {
            saveResource("homes.yml", false);
        }
        homes = YamlConfiguration.loadConfiguration(homesFile);

        // Command handling
        getCommand("home").setExecutor((sender, command, label, args) -> {
            // The home menu needs an inventory and a location, so console and other non-player
            // senders get only a message.
            if (!(sender instanceof Player player)) {
                sender.sendMessage(getMessage("player-only"));
                return true;
            }
            openHomeGUI(player, 1);
            return true;
        });

        getCommand("smarthomes").setExecutor((sender, command, label, args) -> {
            // Only "/smarthomes reload" is handled. Any other argument returns false, which makes
            // Bukkit show the command's usage text.
            if (args.length == 1 && args[0].equalsIgnoreCase("reload")) {
                if (!sender.hasPermission("smarthomes.admin")) {
                    sender.sendMessage(getMessage("no-permission"));
                    return true;
                }
                // All three files are re-read from disk; any homes changed in memory were already
                // saved by saveHome, deleteHome or setHomeDisplayName.
                reloadConfig();
                this.config = getConfig();
                this.messages = YamlConfiguration.loadConfiguration(new File(getDataFolder(), "messages.yml"));
                this.homes = YamlConfiguration.loadConfiguration(homesFile);
                sender.sendMessage(getMessage("reload-success"));
                return true;
            }
            return false;
        });

        // Register listeners
        Bukkit.getPluginManager().registerEvents(this, this);

        // Migrate existing homes
        migrateOldHomes();
    }

    /**
     * Moves homes stored in config.yml under homes.<playerName>.<homeName> into homes.yml under
     * the player's UUID, keeping each old home name as both id and display name.
     */
    private void migrateOldHomes() {
        if (config.contains("homes")) {
            // Old homes lived in config.yml under the player name; only players currently online
            // can be migrated because their UUID is needed, so the others stay for a later enable.
            config.getConfigurationSection("homes").getKeys(false).forEach(playerName -> {
                Player player = Bukkit.getPlayer(playerName);
                if (player != null) {
                    String uuid = player.getUniqueId().toString();
                    homes.set(uuid + ".name", playerName);
                    
                    config.getConfigurationSection("homes." + playerName).getKeys(false).forEach(homeName -> {
                        Location loc = config.getLocation("homes." + playerName + "." + homeName);
                        if (loc != null) {
                            saveHome(player, homeName, homeName, loc); // Verwendet den alten Namen als Display-Namen
                        }
                    });
                    // The player's entry in config.yml is cleared right after their homes are
                    // copied, so a later enable does not migrate them twice.
                    config.set("homes." + playerName, null);
                }
            });
            // Clear old homes section once every player in it is migrated
            if (config.getConfigurationSection("homes").getKeys(false).isEmpty())
                config.set("homes", null);
            // Both files are saved whenever a homes section existed, even if no player in it was
            // online.
            saveConfig();
            saveHomes();
        }
    }

    /**
     * Writes the whole homes.yml. Failures are logged and swallowed, so the in-memory data stays
     * ahead of the file until the next successful save.
     */
    private void saveHomes() {
        try {
            homes.save(homesFile);
        } catch (Exception e) {
            getLogger().severe("Could not save homes.yml!");
            e.printStackTrace();
        }
    }

    /**
     * Stores a home under <uuid>.homes.<homeId> as world name, coordinates, yaw and pitch, and
     * refreshes the stored player name. The file is saved on every call, so each change is on disk
     * at once.
     */
    private void saveHome(Player player, String homeId, String displayName, Location loc) {
        String uuid = player.getUniqueId().toString();
        homes.set(uuid + ".name", player.getName()); // Store player name
        homes.set(uuid + ".homes." + homeId + ".display_name", displayName);
        homes.set(uuid + ".homes." + homeId + ".world", loc.getWorld().getName());
        homes.set(uuid + ".homes." + homeId + ".x", loc.getX());
        homes.set(uuid + ".homes." + homeId + ".y", loc.getY());
        homes.set(uuid + ".homes." + homeId + ".z", loc.getZ());
        homes.set(uuid + ".homes." + homeId + ".yaw", loc.getYaw());
        homes.set(uuid + ".homes." + homeId + ".pitch", loc.getPitch());
        saveHomes();
    }

    /**
     * Rebuilds a stored home as a Location. It returns null when the home does not exist or its
     * world is not loaded on the server, and callers treat both cases as an unset home.
     */
    private Location getHome(Player player, String homeId) {
        String uuid = player.getUniqueId().toString();
        if (!homes.contains(uuid + ".homes." + homeId))
            return null;

        String worldName = homes.getString(uuid + ".homes." + homeId + ".world");
        World world = Bukkit.getWorld(worldName);
        if (world == null)
            return null;

        double x = homes.getDouble(uuid + ".homes." + homeId + ".x");
        double y = homes.getDouble(uuid + ".homes." + homeId + ".y");
        double z = homes.getDouble(uuid + ".homes." + homeId + ".z");
        // Yaw and pitch are saved from floats but read back through getDouble, so they are
        // narrowed back to float here.
        float yaw = (float) homes.getDouble(uuid + ".homes." + homeId + ".yaw");
        float pitch = (float) homes.getDouble(uuid + ".homes." + homeId + ".pitch");

        return new Location(world, x, y, z, yaw, pitch);
    }

    /**
     * Removes one home and drops the whole <uuid> entry, including the stored name, once the
     * player has no homes left, so homes.yml keeps no empty player records.
     */
    private void deleteHome(Player player, String homeId) {
        String uuid = player.getUniqueId().toString();
        homes.set(uuid + ".homes." + homeId, null);
        // Clean up empty player entry
        if (homes.getConfigurationSection(uuid + ".homes").getKeys(false).isEmpty()) {
            homes.set(uuid, null);
        }
        saveHomes();
    }

    /**
     * Returns the home ids the player has stored, or an empty set when the player has none.
     */
    private Set<String> getPlayerHomes(Player player) {
        String uuid = player.getUniqueId().toString();
        if (!homes.contains(uuid + ".homes"))
            return new HashSet<>();
        return homes.getConfigurationSection(uuid + ".homes").getKeys(false);
    }

    /**
     * When no display name is stored, it falls back to "Home " plus the id after its 4-character
     * "home" prefix, so "home3" becomes "Home 3". Ids are expected to start with "home".
     */
    private String getHomeDisplayName(Player player, String homeId) {
        String uuid = player.getUniqueId().toString();
        return homes.getString(uuid + ".homes." + homeId + ".display_name", "Home " + homeId.substring(4));
    }

    private void setHomeDisplayName(Player player, String homeId, String displayName) {
        String uuid = player.getUniqueId().toString();
        homes.set(uuid + ".homes." + homeId + ".display_name", displayName);
        saveHomes();
    }

    /**
     * Builds the 27-slot menu. Row 0 (slots 0–8) holds up to nine homes, row 1 holds a delete
     * button under each home that is set, and row 2 uses slot 18 for back and slot 26 for forward.
     */
    private void openHomeGUI(Player player, int page) {
        int maxHomes = getMaxHomes(player);
        // Ceiling division by nine: with 20 allowed homes, (20 + 8) / 9 = 3 pages. Because
        // getMaxHomes returns at least 1, there is always at least one page.
        int totalPages = (maxHomes + 8) / 9;
        // The page is clamped to 1..totalPages, so the navigation handler can pass currentPage ± 1
        // without range checks.
        page = Math.min(Math.max(1, page), totalPages);

        playerPages.put(player.getName(), page);

        Inventory gui = Bukkit.createInventory(null, 27, getGuiMessage("title", "page", page));

        // Fill first row with homes
        int startIndex = (page - 1) * 9;
        // The last page may be partly filled. With 20 homes, page 3 covers indices 18–19, so only
        // slots 0 and 1 get items.
        int endIndex = Math.min(startIndex + 9, maxHomes);

        for (int i = startIndex; i < endIndex; i++) {
            // Home ids are 1-based and global across pages: slot 0 on page 2 is "home10".
            String homeId = "home" + (i + 1);
            Location loc = getHome(player, homeId);
            String displayName = getHomeDisplayName(player, homeId);

            // The bed material tells set from unset, and the click handler relies on it later to
            // decide what a click means.
            Material material = loc != null ? 
                getConfigMaterial("home-set", Material.GREEN_BED) : 
                getConfigMaterial("home-unset", Material.RED_BED);

            ItemStack item = new ItemStack(material);
            ItemMeta meta = item.getItemMeta();
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', "&6" + displayName));

            List<String> lore = new ArrayList<>();
            if (loc != null) {
                String locationInfo = getGuiMessage("location-info", 
                    "x", loc.getBlockX(), 
                    "y", loc.getBlockY(), 
                    "z", loc.getBlockZ());
                // The location-info message may hold several lines split by "\n"; each becomes its
                // own lore line.
                for (String line : locationInfo.split("\n")) {
                    lore.add(line);
                }
            } else {
                lore.add(getGuiMessage("home-not-set"));
            }
            lore.add(getGuiMessage("right-click-rename"));

            meta.setLore(lore);
            item.setItemMeta(meta);
            gui.setItem(i - startIndex, item);

            // Füge Löschbutton unter gesetzten Homes hinzu
            if (loc != null) {
                ItemStack deleteButton = createDeleteButton();
                // The delete button goes directly below its home (slot + 9). The click handler
                // reverses this to find the home.
                gui.setItem(i - startIndex + 9, deleteButton);
            }
        }

        // Add navigation buttons
        if (page < totalPages) {
            ItemStack nextPage = new ItemStack(getConfigMaterial("next-page", Material.ARROW));
            ItemMeta meta = nextPage.getItemMeta();
            meta.setDisplayName(getGuiMessage("next-page"));
            nextPage.setItemMeta(meta);
            gui.setItem(26, nextPage);
        }

        if (page > 1) {
            ItemStack prevPage = new ItemStack(getConfigMaterial("previous-page", Material.ARROW));
            ItemMeta meta = prevPage.getItemMeta();
            meta.setDisplayName(getGuiMessage("previous-page"));
            prevPage.setItemMeta(meta);
            gui.setItem(18, prevPage);
        }

        player.openInventory(gui);
    }

    /**
     * Returns the highest N among the player's effective permissions that match
     * home.homes.<digits> exactly, with a floor of 1. For example, having home.homes.5 and
     * home.homes.12 gives 12.
     */
    private int getMaxHomes(Player player) {
        Pattern pattern = Pattern.compile("home\\.homes\\.(\\d+)");
        int maxHomes = 1; // Default minimum

        for (String permission : player.getEffectivePermissions().stream()
                .map(PermissionAttachmentInfo::getPermission)
                .toList()) {
            Matcher matcher = pattern.matcher(permission);
            if (matcher.matches()) {
                int homes = Integer.parseInt(matcher.group(1));
                if (homes > maxHomes) {
                    maxHomes = homes;
                }
            }
        }

        return maxHomes;
    }

    /**
     * Teleports the player to a home, either at once or after a per-second countdown, depending on
     * teleport.delay-enabled.
     */
    private void startTeleport(Player player, Location location, String homeName) {
        // Cancelling first keeps at most one countdown per player, so starting a second teleport
        // replaces the first.
        cancelTeleport(player);

        if (!config.getBoolean("teleport.delay-enabled", true)) {
            player.teleport(location);
            player.sendMessage(getMessage("home-teleport", 
                "home", homeName));
            return;
        }

        int delay = config.getInt("teleport.delay-seconds", 3);
        // The starting position is recorded before the task starts, so onPlayerMove can cancel the
        // countdown from its very first tick.
        teleportLocations.put(player, player.getLocation());

        // The timer starts with no delay and repeats every 20 ticks, about one second. With
        // delay-seconds 3, it shows 3, 2 and 1 on the first three runs and teleports on the
        // fourth, about three seconds in. A delay of 0 teleports on the first run.
        BukkitTask task = Bukkit.getScheduler().runTaskTimer(this, new Runnable() {
            private int secondsLeft = delay;

            @Override
            public void run() {
                if (secondsLeft > 0) {
                    player.sendMessage(getMessage("teleport-countdown",
                        "home", homeName,
                        "seconds", secondsLeft));
                    secondsLeft--;
                } else {
                    player.teleport(location);
                    player.sendMessage(getMessage("home-teleport",
                        "home", homeName));
                    // The task removes and cancels itself through cancelTeleport, which also
                    // clears the stored start position so later movement is ignored.
                    cancelTeleport(player);
                }
            }
        }, 0L, 20L);

        teleportTasks.put(player, task);
    }

    /**
     * Stops a pending countdown, if any, and forgets its start position. Calling it when nothing
     * is pending does nothing.
     */
    private void cancelTeleport(Player player) {
        BukkitTask task = teleportTasks.remove(player);
        if (task != null) {
            task.cancel();
        }
        teleportLocations.remove(player);
    }

    @EventHandler
    public void onPlayerMove(PlayerMoveEvent event) {
        // Movement is ignored when teleport.cancel-on-move is false.
        if (!config.getBoolean("teleport.cancel-on-move", true)) {
            return;
        }

        Player player = event.getPlayer();
        Location from = teleportLocations.get(player);

        if (from != null) {
            Location to = event.getTo();
            // Only a change of block coordinates counts. Turning the head or small steps inside
            // the same block do not cancel the countdown.
            if (to != null && (from.getBlockX() != to.getBlockX() ||
                    from.getBlockY() != to.getBlockY() ||
                    from.getBlockZ() != to.getBlockZ())) {
                cancelTeleport(player);
                player.sendMessage(getMessage("teleport-cancelled"));
            }
        }
    }

    /**
     * Handles clicks in the home menu. Navigation is checked first, then delete buttons, then home
     * beds, each recognised by its configured material.
     */
    @EventHandler
    public void onInventoryClick(InventoryClickEvent event) {
        // The menu is recognised by its title. The title message is built with an empty page
        // number and trimmed, so a title such as "Homes - Page %page%" is matched by its fixed
        // part no matter which page is open.
        if (!event.getView().getTitle().contains(getGuiMessage("title", "page", "").trim())) {
            return;
        }

        // The event is cancelled before the other checks, so no item can be taken from or put into
        // the menu, including from the player's own inventory while it is open.
        event.setCancelled(true);

        // Only the GUI's own slots hold homes and buttons, not the player's inventory below it.
        if (!event.getInventory().equals(event.getClickedInventory()))
            return;

        if (!(event.getWhoClicked() instanceof Player))
            return;
        Player player = (Player) event.getWhoClicked();

        ItemStack clicked = event.getCurrentItem();
        if (clicked == null || clicked.getType() == Material.AIR)
            return;

        Material unsetMaterial = getConfigMaterial("home-unset", Material.RED_BED);
        Material setMaterial = getConfigMaterial("home-set", Material.GREEN_BED);

        if (clicked.getType() == getConfigMaterial("next-page", Material.ARROW) || 
            clicked.getType() == getConfigMaterial("previous-page", Material.ARROW)) {
            // The current page comes from the map written by openHomeGUI. The display name decides
            // the direction, because both arrows may share the same material.
            int currentPage = playerPages.getOrDefault(player.getName(), 1);
            if (clicked.getItemMeta().getDisplayName().equals(getGuiMessage("next-page"))) {
                openHomeGUI(player, currentPage + 1);
            } else {
                openHomeGUI(player, currentPage - 1);
            }
            return;
        }

        // Löschbutton-Handling
        Material deleteButtonMaterial = getConfigMaterial("delete-button", Material.BARRIER);
        if (clicked.getType() == deleteButtonMaterial) {
            int slot = event.getSlot();
            // Delete buttons only sit in row 1; a matching item elsewhere, such as row 2, is
            // ignored.
            if (slot >= 9) { // Nur ab der zweiten Reihe
                int homeSlot = slot - 9;
                
                // Verwende den Item-Typ, um den Home-Status zu bestimmen
                ItemStack homeItem = event.getInventory().getItem(homeSlot);
                // Deletion happens only when the bed above is the "set" material, so the button
                // cannot remove a slot that has no stored home.
                if (homeItem != null && homeItem.getType() == setMaterial) {
                    int currentPage = playerPages.getOrDefault(player.getName(), 1);
                    // The slot is turned back into a global id. For example, page 2, delete slot
                    // 13 gives home slot 4, index 13 and "home14".
                    int homeIndex = (currentPage - 1) * 9 + homeSlot;
                    String homeId = "home" + (homeIndex + 1);
                    
                    String displayName = getHomeDisplayName(player, homeId);
                    deleteHome(player, homeId);
                    player.sendMessage(getMessage("home-deleted", "home", displayName));
                    openHomeGUI(player, currentPage);
                }
            }
            return;
        }

        if (clicked.getType() == unsetMaterial || clicked.getType() == setMaterial) {
            int slot = event.getSlot();
            int currentPage = playerPages.getOrDefault(player.getName(), 1);
            int homeIndex = (currentPage - 1) * 9 + slot;
            String homeId = "home" + (homeIndex + 1);

            String displayName = getHomeDisplayName(player, homeId);

            // Right-click starts a rename. The menu is closed and the home id is recorded, so the
            // player's next chat message becomes the new name.
            if (event.isRightClick()) {
                if (clicked.getType() == unsetMaterial) {
                    player.sendMessage(getMessage("home-not-set-rename"));
                    return;
                }
                player.closeInventory();
                renamingHome.put(player, homeId);
                player.sendMessage(getMessage("enter-new-name", "home", displayName));
                return;
            }

            // Left-clicking an unset home saves the player's current position under the slot's
            // current display name, then redraws the same page to show the set bed.
            if (clicked.getType() == unsetMaterial) { // Leftclick on unset home
                Location loc = player.getLocation();
                saveHome(player, homeId, displayName, loc);
                player.sendMessage(getMessage("home-set", "home", displayName));
                openHomeGUI(player, currentPage);
            } else { // Leftclick on set home
                // Left-clicking a set home closes the menu and starts the teleport. If the home's
                // world is no longer loaded, getHome returns null and nothing happens.
                Location loc = getHome(player, homeId);
                if (loc != null) {
                    player.closeInventory();
                    startTeleport(player, loc, displayName);
                }
            }
            return;
        }
    }

    @EventHandler
    public void onPlayerChat(AsyncPlayerChatEvent event) {
        Player player = event.getPlayer();
        // Removing the entry at once means only the next chat line is used for the rename. A name
        // that is too long ends the rename, and the player must right-click again.
        String homeId = renamingHome.remove(player);

        if (homeId != null) {
            event.setCancelled(true);
            String newName = event.getMessage();

            // Names longer than 16 characters are rejected; the message text is otherwise stored
            // as typed, including any & colour codes.
            if (newName.length() > 16) {
                player.sendMessage(getMessage("name-too-long"));
                return;
            }

            // Chat arrives off the main thread, so the homes are renamed and saved on the next tick.
            Bukkit.getScheduler().runTask(this, () -> {
                String oldName = getHomeDisplayName(player, homeId);
                setHomeDisplayName(player, homeId, newName);
                player.sendMessage(getMessage("home-renamed",
                    "old_name", oldName,
                    "new_name", newName));
            });
        }
    }

    /**
     * Looks up messages.<path>, falling back to the path itself so a missing key shows its name.
     * It then fills in %prefix% and the name/value pairs from replacements and turns & codes into
     * colours. For example, ("home-set", "home", "Base") replaces %home% with "Base". A trailing
     * unpaired argument is ignored.
     */
    private String getMessage(String path, Object... replacements) {
        String message = messages.getString("messages." + path, path);
        
        // Replace prefix
        message = message.replace("%prefix%", messages.getString("messages.prefix", "&7[&5SmartHomes&7] "));
        
        // Replace other placeholders
        if (replacements != null) {
            for (int i = 0; i < replacements.length; i += 2) {
                if (i + 1 < replacements.length) {
                    message = message.replace("%" + replacements[i] + "%", 
                        String.valueOf(replacements[i + 1]));
                }
            }
        }
        
        return ChatColor.translateAlternateColorCodes('&', message);
    }

    /**
     * Works like getMessage but reads from the gui section and adds no prefix; the menu title and
     * item labels use it.
     */
    private String getGuiMessage(String path, Object... replacements) {
        String message = messages.getString("gui." + path, path);
        
        if (replacements != null) {
            for (int i = 0; i < replacements.length; i += 2) {
                if (i + 1 < replacements.length) {
                    message = message.replace("%" + replacements[i] + "%", 
                        String.valueOf(replacements[i + 1]));
                }
            }
        }
        
        return ChatColor.translateAlternateColorCodes('&', message);
    }



    /**
     * Reads items.<path>.material from messages.yml and returns the matching Material, upper-cased
     * first. A missing entry, an unknown material name or messages not being loaded yet all give
     * the default.
     */
    private Material getConfigMaterial(String path, Material defaultMaterial) {
        if (messages == null) {
            getLogger().warning("Messages nicht geladen!");
            return defaultMaterial;
        }
        try {
            String fullPath = "items." + path + ".material";
            String materialName = messages.getString(fullPath);
            if (materialName == null) {
                return defaultMaterial;
            }
            return Material.valueOf(materialName.toUpperCase());
        } catch (Exception e) {
            getLogger().warning("Fehler beim Laden des Materials für " + path);
            return defaultMaterial;
        }
    }

    /**
     * Builds the delete button from items.delete-button.material and .name. Unlike
     * getConfigMaterial, this uses the configured name directly, with no default material.
     */
    private ItemStack createDeleteButton() {
        ItemStack deleteButton = new ItemStack(Material.valueOf(getItemConfig("delete-button.material")));
        ItemMeta meta = deleteButton.getItemMeta();
        if (meta != null) {
            meta.setDisplayName(ChatColor.translateAlternateColorCodes('&', 
                getItemConfig("delete-button.name")));
            deleteButton.setItemMeta(meta);
        }
        return deleteButton;
    }

    /**
     * Returns the raw string at items.<path> in messages.yml, or an empty string when the key is
     * missing.
     */
    private String getItemConfig(String path) {
        return messages.getString("items." + path, "");
    }

    @Override
    public void onDisable() {
        // Cancel all teleport tasks
        for (BukkitTask task : teleportTasks.values()) {
            task.cancel();
        }
        teleportTasks.clear();
        teleportLocations.clear();
        // Writes the in-memory config.yml, which includes any changes migrateOldHomes made.
        saveConfig();
    }

    /**
     * Copies the leaf values under one section from source to target, but only for paths that
     * target already has. Keys that exist only in source are not added.
     */
    private void copyOldValues(FileConfiguration source, FileConfiguration target, String section) {
        if (!source.contains(section)) return;
        
        for (String key : source.getConfigurationSection(section).getKeys(true)) {
            String path = section + "." + key;
            if (!source.isConfigurationSection(path) && target.contains(path)) {
                target.set(path, source.get(path));
            }
        }
    }
}
