package net.talderex.smartHomes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;

import org.bukkit.Bukkit;
import org.bukkit.Material;
import org.bukkit.Server;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.inventory.ItemStack;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each test runs the plugin from the build's classes in the stand-in server, driven by console lines. */
class SmartHomesTest {
    @TempDir
    File folder;
    private Server server;

    @BeforeEach
    void start() throws Exception {
        // Building the server reads plugin.yml from target/classes and enables the plugin at once,
        // so the classes must be compiled first; calling start() again on the same folder restarts
        // over the files already written.
        server = new Server(folder, new File("target/classes"));
    }

    /**
     * Server.line prints and swallows any exception, so a broken line shows up only as a later
     * failing assert.
     */
    private void run(String... lines) {
        for (String line : lines) {
            server.line(line);
        }
    }

    private void ticks(int count) {
        for (int i = 0; i < count; i++) {
            server.tick();
        }
    }

    /**
     * The first word is the name and the rest are permissions, so join("Alex home.homes.3") gives
     * Alex exactly that one permission.
     */
    private Player join(String line) {
        server.line("join " + line);
        return Bukkit.getPlayer(line.split(" ")[0]);
    }

    private File file(String name) {
        return new File(folder, "plugins/SmartHomes/" + name);
    }

    private YamlConfiguration yaml(String name) {
        return YamlConfiguration.loadConfiguration(file(name));
    }

    private void edit(String name, String path, Object value) throws Exception {
        YamlConfiguration config = yaml(name);
        config.set(path, value);
        config.save(file(name));
    }

    /**
     * Homes sit under the player's UUID, so home(alex, "home2.x") reads <uuid>.homes.home2.x;
     * numbers come back as text, 5.5 as "5.5".
     */
    private String home(Player player, String path) {
        return yaml("homes.yml").getString(player.getUniqueId() + ".homes." + path);
    }

    /** What the player was sent, without colour codes. */
    private static String said(Player player) {
        return String.join("\n", player.getMessages()).replaceAll("\u00a7.", "");
    }

    private static Material slot(Player player, int slot) {
        ItemStack item = player.getOpenInventory().getItem(slot);
        return item == null ? null : item.getType();
    }

    private static String name(Player player, int slot) {
        return player.getOpenInventory().getItem(slot).getItemMeta().getDisplayName().replaceAll("\u00a7.", "");
    }

    /** Sets Home 1 at the spawn, walks away and clicks it again. */
    private Player teleportHome() {
        Player alex = join("Alex");
        // Players join at 0.5 64 0.5, so the first click sets Home 1 there; after the move to X
        // 20, the second click on the now green bed starts the countdown back to X 0.5.
        run("Alex /home", "Alex click 0", "Alex move 20 64 20", "Alex /home", "Alex click 0");
        return alex;
    }

    @Test
    void enableWritesTheFilesAndAnswersBothCommands() {
        for (String name : new String[] {"config.yml", "messages.yml", "homes.yml"}) {
            assertTrue(file(name).exists(), name);
        }
        assertTrue(yaml("config.yml").getBoolean("teleport.delay-enabled", false));
        assertFalse(file("config.yml.old").exists() || file("messages.yml.old").exists());
        run("/smarthomes reload", "/home");
        // One reply to each console command: the reload answer and the players-only refusal.
        assertEquals(2, server.consoleMessages.size());
    }

    @Test
    void enableKeepsTheAdminsValuesAndAddsMissingKeys() throws Exception {
        // Stops the plugin so the files can be edited while nothing rewrites them.
        run("stop");
        // Only delay-seconds is left, so every other key must come back from the defaults.
        Files.writeString(file("config.yml").toPath(), "teleport:\n  delay-seconds: 5\n");
        edit("messages.yml", "messages.home-set", "Gesetzt: %home%");
        edit("messages.yml", "gui.home-not-set", null);
        start();
        YamlConfiguration config = yaml("config.yml");
        YamlConfiguration messages = yaml("messages.yml");
        assertEquals(5, config.getInt("teleport.delay-seconds", 0));
        assertTrue(config.getBoolean("teleport.cancel-on-move", false));
        assertEquals("Gesetzt: %home%", messages.getString("messages.home-set"));
        // The removed key returns with its default text, its colour codes still in & form.
        assertEquals("&cNicht gesetzt", messages.getString("gui.home-not-set"));
        assertFalse(file("config.yml.old").exists() || file("messages.yml.old").exists());
    }

    @Test
    void homeOpensTheGuiWithOneBedPerAllowedHome() {
        Player alex = join("Alex home.homes.3");
        Player bob = join("Bob");
        // Alex may have three homes; Bob has no home.homes permission and gets one; the console is
        // refused as it is not a player.
        run("Alex /home", "Bob /home", "/home");
        assertTrue(alex.getOpenInventory().getTitle().contains("Seite 1"));
        assertEquals(Material.RED_BED, slot(alex, 2));
        // Slot 26, where the next-page arrow goes, stays empty when everything fits on one page.
        assertNull(slot(alex, 3));
        assertNull(slot(alex, 26));
        assertEquals(Material.RED_BED, slot(bob, 0));
        assertNull(slot(bob, 1));
        assertTrue(server.consoleMessages.get(0).contains("nur für Spieler"));
    }

    @Test
    void leftClickOnARedBedSetsTheHome() {
        Player alex = join("Alex home.homes.3");
        run("Alex move 5.5 70 -3.5", "Alex /home", "Alex click 1");
        assertEquals("5.5", home(alex, "home2.x"));
        assertEquals("world", home(alex, "home2.world"));
        assertTrue(said(alex).contains("Home 2 wurde gesetzt"));
        assertEquals(Material.GREEN_BED, slot(alex, 1));
        assertTrue(alex.getOpenInventory().getItem(1).getItemMeta().getLore().get(0).contains("X: 5"));
        // The barrier goes nine slots below a set home, so slot 10 sits under slot 1; slot 9 is
        // empty because Home 1 is unset.
        assertEquals(Material.BARRIER, slot(alex, 10));
        assertNull(slot(alex, 9));
    }

    @Test
    void leftClickOnAGreenBedTeleportsAfterTheCountdown() throws Exception {
        Player alex = teleportHome();
        assertNull(alex.getOpenInventory());
        // By tick 41 the lines for 3, 2 and 1 have arrived but the player is still at X 20; 20
        // more ticks bring the teleport.
        ticks(41);
        assertTrue(said(alex).endsWith("in 3...\n[SmartHomes] Teleport zu Home 1 in 2...\n"
            + "[SmartHomes] Teleport zu Home 1 in 1..."));
        assertEquals(20.0, alex.getLocation().getX());
        ticks(20);
        assertEquals(0.5, alex.getLocation().getX());
        assertTrue(said(alex).endsWith("Du wurdest zu Home 1 teleportiert."));

        edit("config.yml", "teleport.delay-enabled", false);
        // With the delay off and the config reloaded, the click teleports without any tick.
        run("/smarthomes reload", "Alex move 20 64 20", "Alex /home", "Alex click 0");
        assertEquals(0.5, alex.getLocation().getX());
    }

    @Test
    void aNewClickRestartsTheCountdown() {
        Player alex = teleportHome();
        ticks(21);
        run("Alex /home", "Alex click 0");
        // The old countdown would have ended 40 ticks after the new click; the player is still at
        // X 20 after 60, so it was dropped, and the new one teleports on its 61st tick.
        ticks(60);
        assertEquals(20.0, alex.getLocation().getX());
        ticks(1);
        assertEquals(0.5, alex.getLocation().getX());
        assertEquals(1, said(alex).split("teleportiert").length - 1);
    }

    @Test
    void walkingToAnotherBlockCancelsTheCountdown() throws Exception {
        Player alex = teleportHome();
        ticks(1);
        // 20.9 64 20.1 lies in the same block as 20 64 20, so this does not cancel.
        run("Alex move 20.9 64 20.1");
        ticks(1);
        assertFalse(said(alex).contains("abgebrochen"));
        run("Alex move 22 64 20");
        assertTrue(said(alex).endsWith("Teleport abgebrochen, du hast dich bewegt."));
        ticks(100);
        assertEquals(22.0, alex.getLocation().getX());

        edit("config.yml", "teleport.cancel-on-move", false);
        run("/smarthomes reload", "Alex /home", "Alex click 0", "Alex move 30 64 30");
        ticks(61);
        assertEquals(0.5, alex.getLocation().getX());
    }

    @Test
    void rightClickRenamesThroughTheNextChatLine() {
        Player alex = join("Alex home.homes.2");
        run("Alex /home", "Alex click 0", "Alex click 0 right");
        assertNull(alex.getOpenInventory());
        run("Alex chat Basis");
        // The chat event runs off the main thread, so the name is not yet in homes.yml; it is
        // there one tick later.
        assertEquals("Home 1", home(alex, "home1.display_name"));
        ticks(1);
        run("Alex /home");
        assertEquals("Basis", home(alex, "home1.display_name"));
        assertEquals("Basis", name(alex, 0));
        assertFalse(said(alex).contains("<Alex>"));
        assertTrue(said(alex).contains("Home 1 heißt jetzt Basis"));
        run("Alex click 1 right");
        assertTrue(said(alex).endsWith("Dieses Home ist noch nicht gesetzt."));
    }

    @Test
    void renameRefusesLongNamesAndLeavesOtherChatAlone() {
        Player alex = join("Alex");
        // SiebzehnZeichen17 has 17 characters, one over the limit.
        run("Alex /home", "Alex click 0", "Alex click 0 right", "Alex chat SiebzehnZeichen17");
        assertTrue(said(alex).endsWith("Der Name darf höchstens 16 Zeichen lang sein."));
        assertEquals("Home 1", home(alex, "home1.display_name"));
        run("Alex chat hallo");
        assertTrue(said(alex).endsWith("<Alex> hallo"));
    }

    @Test
    void theBarrierDeletesTheHomeAbove() {
        Player alex = join("Alex home.homes.3");
        run("Alex /home", "Alex click 0", "Alex click 1", "Alex click 0 right", "Alex chat Basis");
        ticks(1);
        // Slot 9 is the barrier under Home 1; the message uses its display name Basis.
        run("Alex /home", "Alex click 9");
        assertTrue(said(alex).endsWith("Basis wurde gelöscht."));
        assertNull(home(alex, "home1.world"));
        assertEquals("world", home(alex, "home2.world"));
        assertEquals(Material.RED_BED, slot(alex, 0));
        assertNull(slot(alex, 9));
        run("Alex click 10");
        // Removing the last home drops the player's UUID entry entirely.
        assertFalse(yaml("homes.yml").contains(alex.getUniqueId().toString()));
    }

    @Test
    void arrowsPageThroughTheAllowedHomes() {
        // Alex gets 12 homes: xhome.homes.50 does not count, home.homes.x does not stop the GUI
        // opening, and 12 wins over 2.
        Player alex = join("Alex home.homes.2 home.homes.12 xhome.homes.50 home.homes.x");
        run("Alex /home");
        assertEquals(Material.RED_BED, slot(alex, 8));
        run("Alex click 26");
        assertTrue(alex.getOpenInventory().getTitle().contains("Seite 2"));
        // Page 2 starts at Home 10, so it ends in slot 2 and has no next arrow.
        assertEquals("Home 12", name(alex, 2));
        assertNull(slot(alex, 3));
        assertNull(slot(alex, 26));
        run("Alex click 0");
        assertEquals("world", home(alex, "home10.world"));
        run("Alex click 18");
        assertTrue(alex.getOpenInventory().getTitle().contains("Seite 1"));
    }

    @Test
    void clicksInTheGuiAreCancelled() {
        Player alex = join("Alex");
        run("Alex /home", "Alex click 0 right");
        assertEquals(Material.RED_BED, slot(alex, 0));

        // The GUI has 27 slots, so click 28 hits slot 1 of Alex's own inventory, where the red bed
        // lies; it must neither set Home 2 nor lose the bed.
        run("Alex give barrier", "Alex give red_bed", "Alex click 28");
        assertNull(home(alex, "home2.world"));
        // Fills own slots 2 to 9, so click 36 hits own slot 9, the same index as Home 1's barrier
        // in the GUI; Home 1 must survive it.
        for (int slot = 2; slot <= 9; slot++) {
            run("Alex give barrier");
        }
        run("Alex click 0", "Alex click 36");
        assertEquals("world", home(alex, "home1.world"));
        assertEquals(Material.RED_BED, alex.getInventory().getItem(1).getType());
    }

    @Test
    void reloadReadsTheFilesForAdminsOnly() throws Exception {
        Player alex = join("Alex smarthomes.admin");
        Player bob = join("Bob");
        edit("messages.yml", "messages.reload-success", "Neu geladen!");
        // Bob lacks smarthomes.admin; the unknown subcommand gets the usage line the server sends
        // when the executor returns false.
        run("Bob /smarthomes reload", "Bob /smarthomes foo", "Alex /smarthomes reload", "/smarthomes reload");
        assertEquals("[SmartHomes] Dazu hast du keine Berechtigung.\n/smarthomes reload", said(bob));
        assertEquals("Neu geladen!", said(alex));
        assertEquals("Neu geladen!", server.consoleMessages.get(0));
    }

    @Test
    void oldHomesInConfigMoveToHomesYml() throws Exception {
        Player alex = join("Alex");
        // Appends homes keyed by player name to the config written at enable.
        Files.writeString(file("config.yml").toPath(), "homes:\n  Alex:\n    home1: "
            + "{world: world, x: 10.5, y: 70.0, z: -3.5, yaw: 90.0, pitch: 0.0}\n  Bob:\n    home1: "
            + "{world: world, x: 1.5, y: 70.0, z: 0.5, yaw: 0.0, pitch: 0.0}\n", StandardOpenOption.APPEND);
        run("/smarthomes reload", "reload");
        assertEquals("10.5", home(alex, "home1.x"));
        assertEquals("home1", home(alex, "home1.display_name"));
        assertFalse(yaml("config.yml").contains("homes.Alex"));
        Player bob = join("Bob");
        // Once Bob has joined and the plugin reloads again, his home moves too and the whole homes
        // section is gone.
        run("reload");
        assertEquals("1.5", home(bob, "home1.x"));
        assertFalse(yaml("config.yml").contains("homes"));
    }

    @Test
    void disableCancelsCountdownsAndSavesTheConfig() {
        Player alex = teleportHome();
        run("reload");
        ticks(100);
        assertEquals(20.0, alex.getLocation().getX());
        file("config.yml").delete();
        run("stop");
        assertTrue(file("config.yml").exists());
    }
}
