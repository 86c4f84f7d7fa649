/*
 * Starts the plug-in through Server.load, with a temporary folder as the server root and the
 * server's printed output captured in a buffer. It then drives the plug-in with console lines
 * through Server.handle and compares the printed text. start must come before run, which uses the
 * server that start creates. Each test gets a fresh folder, so no config carries over between
 * tests, and every handled line also advances at least one tick.
 */
package com.example.keyactions;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Loads the plug-in into the stand-in server as the start does and drives it with console lines.
 */
class KeyActionsPluginTest {

    private static final String HEAL = "send Steve keyactions:trigger heal";
    private static final String HEALED = "CONSOLE issued server command: /heal Steve\n";

    @TempDir
    Path folder;
    /**
     * run resets this buffer, so each call returns only the output of its own lines.
     */
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    private Path config() {
        // This path holds only while plugin.yml names the plug-in KeyActions, since the data
        // folder is plugins/NAME under the root.
        return folder.resolve("plugins/KeyActions/config.yml");
    }

    /** A given config is written into the data folder first, as one edited by an admin. */
    private void start(String config) throws IOException {
        // Null leaves the folder empty, so the enable step writes the bundled config.yml;
        // writeString needs the directories to exist first.
        if (config != null) {
            Files.createDirectories(config().getParent());
            Files.writeString(config(), config);
        }
        server = new Server(new PrintStream(out, true, StandardCharsets.UTF_8), folder.toFile());
        server.load(getClass().getClassLoader());
    }

    /** What the server shows while it runs the lines. */
    private String run(String... lines) {
        out.reset();
        for (String line : lines) {
            server.handle(line);
        }
        return out.toString(StandardCharsets.UTF_8);
    }

    @Test
    void enableWritesTheBundledConfig() throws IOException {
        // The bytes must match exactly, so any rewrite of the file on enable fails this test.
        start(null);
        try (InputStream bundled = getClass().getResourceAsStream("/config.yml")) {
            assertArrayEquals(bundled.readAllBytes(), Files.readAllBytes(config()));
        }
    }

    @Test
    void loadMapsExecutorsAndSkipsActionsWithoutCommand() throws IOException {
        start("""
                actions:
                  odd:
                    command: "odd %player%"
                    executor: robot
                  mine:
                    command: mine
                    executor: " player "
                  empty:
                    display-name: Empty
                """);
        // The test expects robot to run as the console with %player% filled in, the padded "
        // player " to run as Steve, and empty, which has no command, to print nothing.
        assertEquals("CONSOLE issued server command: /odd Steve\nSteve issued server command: /mine\n",
                run("join Steve", "send Steve keyactions:trigger odd", "send Steve keyactions:trigger mine",
                        "send Steve keyactions:trigger empty"));
    }

    @Test
    void configWithoutActionsKeptOnEnableGivesNoneAndZeroDelayWaitsOneTick() throws IOException {
        start("sync-delay-ticks: 0\n");
        // A file that already exists is left unchanged, so no actions section is added to it.
        assertEquals("sync-delay-ticks: 0\n", Files.readString(config()));
        assertEquals("Steve <- keyactions:sync: []\n", run("join Steve"));
    }

    @Test
    void joinSendsTheActionListAfterSyncDelay() throws IOException {
        start(null);
        // The join line and tick 18 pass 19 ticks with nothing sent; the next tick, the 20th after
        // the join, brings the list in config order.
        assertEquals("", run("join Steve", "tick 18"));
        assertEquals("Steve <- keyactions:sync: [{\"id\":\"heal\",\"key\":\"key.keyboard.k\",\"name\":\"Heal\"},"
                + "{\"id\":\"spawn\",\"key\":\"key.keyboard.h\",\"name\":\"Spawn\"}]\n", run("tick 1"));
    }

    @Test
    void joinSendsNothingToPlayerWhoLeftMeanwhile() throws IOException {
        start(null);
        // Steve quits before the delayed send runs, and nothing is printed for a player who is no
        // longer online.
        assertEquals("", run("join Steve", "quit Steve", "tick 30"));
    }

    @Test
    void triggerRunsTheCommandForThePlayer() throws IOException {
        start(null);
        assertEquals(HEALED, run("join Steve", HEAL));
    }

    @Test
    void triggerNeedsPermissionAndRunsPlayerActionsAsThePlayer() throws IOException {
        start(null);
        // Steve lacks keyactions.action.spawn, so only Alex's trigger runs, and it runs as Alex
        // rather than as the console.
        assertEquals("Alex issued server command: /spawn\n", run("join Steve", "join Alex keyactions.action.spawn",
                "send Steve keyactions:trigger spawn", "send Alex keyactions:trigger spawn"));
    }

    @Test
    void triggerIgnoresUnknownAndBlankIds() throws IOException {
        start(null);
        // The last line ends in two spaces, so the message that arrives is a single space.
        assertEquals("", run("join Steve", "send Steve keyactions:trigger nope", "send Steve keyactions:trigger  "));
    }

    @Test
    void cooldownBlocksSecondTriggerUntilQuit() throws IOException {
        start(null);
        // The second trigger on the next tick prints nothing; after quitting and rejoining, Steve
        // can trigger heal again.
        assertEquals(HEALED, run("join Steve", HEAL, HEAL));
        assertEquals(HEALED, run("quit Steve", "join Steve", HEAL));
    }

    @Test
    void reloadRereadsConfigAndSendsNewListToOnlinePlayers() throws IOException {
        start(null);
        run("join Steve");
        // Changing the file after enable shows that reload reads the disk again rather than the
        // config already loaded.
        Files.writeString(config(), "sync-delay-ticks: 20\n");
        assertEquals("Steve <- keyactions:sync: []\n[CONSOLE] §aКонфиг KeyActions перезагружен, действий: 0\n",
                run("keyactions reload"));
    }

    @Test
    void listShowsEachActionWithNameAndKey() throws IOException {
        start(null);
        assertEquals("""
                [CONSOLE] §eЗарегистрированные действия:
                [CONSOLE]  §7- §fheal §7(Heal, клавиша по умолчанию: key.keyboard.k)
                [CONSOLE]  §7- §fspawn §7(Spawn, клавиша по умолчанию: key.keyboard.h)
                """, run("keyactions list"));
    }

    @Test
    void commandRefusesNonAdminsAndShowsUsage() throws IOException {
        start(null);
        String usage = "[CONSOLE] §eИспользование: /keyactions <reload|list>\n";
        // Players have only the permissions listed on their join line, while the console has every
        // permission.
        assertEquals("[Steve] §cУ вас нет прав на эту команду.\n", run("join Steve", "as Steve keyactions reload"));
        assertEquals(usage + usage, run("keyactions", "keyactions foo"));
    }

    @Test
    void stopUnregistersTheChannels() throws IOException {
        start(null);
        run("join Steve", "stop");
        assertEquals("", run(HEAL));
        // Steve stays in the player map after stop, so reload reaches sendPluginMessage on the
        // unregistered sync channel, which throws.
        assertThrows(IllegalArgumentException.class, () -> run("keyactions reload"));
    }
}
