package studio.quavezo.rulesfirst;

import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import java.nio.file.*;
import java.time.Instant;
import org.bukkit.Server;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class RulesFirstTest {

    /**
     * Printed when a handler cancels Steve's move, as GateListener does for a held player.
     */
    private static final String HELD = "[Steve] cannot move";

    @TempDir
    Path dir;
    private final ByteArrayOutputStream out = new ByteArrayOutputStream();
    private Server server;

    /** What the lines print; the first call starts the server. */
    private String play(String... lines) throws Exception {
        // Enabling the plug-in writes config.yml into dir, so config works only after the first
        // play.
        if (server == null) server = new Server(dir.toFile(), new PrintStream(out, true));
        out.reset();
        for (String line : lines) server.play(line);
        return out.toString();
    }

    private void config(String line, String with) throws Exception {
        // A line that is not found leaves the file unchanged, and the test then fails only at a
        // later assertion.
        Files.writeString(dir.resolve("config.yml"), file("config.yml").replace(line, with));
    }

    private String file(String name) throws Exception {
        return Files.readString(dir.resolve(name));
    }

    private static void has(String text, String... parts) {
        for (String part : parts) assertTrue(text.contains(part), text);
    }

    @Test
    void welcomeFollowsTheModeAndSkipsBedrock() throws Exception {
        String welcome = "\"Welcome\": Welcome to the server, Steve!";
        has(play("join Steve", "wait 3"), welcome);
        // After his first join the server marks Steve as played before, so FIRST_JOIN stays
        // silent.
        assertFalse(play("quit Steve", "join Steve", "wait 3").contains("Welcome"));
        config("mode: FIRST_JOIN", "mode: EVERY_JOIN");
        has(play("/rulesfirst reload", "quit Steve", "join Steve", "wait 3"), welcome);
        config("mode: EVERY_JOIN", "mode: NEVER");
        assertFalse(play("/rulesfirst reload", "join Alex", "wait 3").contains("Welcome"));
        config("skip-bedrock: false", "skip-bedrock: true");
        // .Bob's id has its upper bits zero, so with skip-bedrock on he is not held, and only his
        // move follows the reload answer.
        String bedrock = play("/rulesfirst reload", "join .Bob", "wait 3", "move .Bob");
        assertTrue(bedrock.endsWith("players.\n[.Bob] moves\n"), bedrock);
    }

    @Test
    void acceptFreesThePlayer() throws Exception {
        String out = play("join Steve", "move Steve", "click Steve Accept", "move Steve", "quit Steve", "join Steve");
        assertTrue(out.startsWith("[Steve] screen \"Server rules\": 1. Be kind"), out);
        // The held move shows the screen again before HELD; the rejoin after accepting prints
        // nothing.
        assertTrue(out.endsWith(HELD + "\n[Steve] Thank you for accepting the rules. Have fun!\n[Steve] moves\n"), out);
        assertTrue(file("accepted.yml").matches("(?s).*name: Steve\\s+version: 1\\s+accepted-at: '20.*"));
        has(file("accepted.log"), "  Steve  ");
    }

    @Test
    void declineKicksAndIsLogged() throws Exception {
        has(play("join Alex", "click Alex Decline"), "[Alex] kicked: You need to accept the rules");
        // After one leading field come the name, id and version that decline passes to note.
        assertTrue(file("accepted.log").matches("\\S+  Alex  \\S+  declined v1\\s+"));
    }

    @Test
    void checkThenResetAnswerForEachCase() throws Exception {
        String check = play("join Steve", "click Steve Accept", "/rulesfirst check Steve");
        assertTrue(check.matches("(?s).*\\[console] Steve accepted rules version 1 at 20\\S+Z\\.\n"), check);
        has(play("/rulesfirst reset Steve", "move Steve"), "Steve will be asked to accept the rules again.", HELD);
        // Steve's record is gone, so his name no longer resolves.
        has(play("/rulesfirst reset Steve"), "No single accepted player is named Steve; their id works too.");
        // A valid UUID skips the name lookup and reaches the NOT_FOUND answer.
        has(play("/rulesfirst reset 00000000-0000-0000-0000-000000000001"), "nothing to reset");
        // One argument other than reload makes onCommand return false, so plugin.yml's usage is
        // printed.
        has(play("/rulesfirst reset"), "[console] /rulesfirst reload | reset");
    }

    @Test
    void reloadSwapsInNewSettingsOrKeepsTheOld() throws Exception {
        play("join Steve", "click Steve Accept");
        config("rules-version: 1", "rules-version: 2");
        has(play("/rulesfirst reload", "move Steve"), "rules version 2, accepted by 1 players", HELD);
        config("rules-version: 2", "rules-version: 1");
        // The bad mode rejects the whole file, version change included, so rules version 2 stays.
        config("mode: FIRST_JOIN", "mode: SOMETIMES");
        // Version 2 is still asked for.
        has(play("/rulesfirst reload", "move Steve"), "config.yml was not loaded: ", "SOMETIMES", HELD);
    }

    @Test
    void unreadableRecordsAreCopiedAsideOrLockSaving() throws Exception {
        play("join Steve", "click Steve Accept");
        Files.writeString(dir.resolve("accepted.yml"), "players: [broken");
        has(play("/rulesfirst reload", "/rulesfirst check Steve"), "Steve accepted rules version 1");
        try (var files = Files.list(dir)) {
            Path copy = files.filter(f -> f.toString().contains("accepted.yml.unreadable-")).findFirst().orElseThrow();
            assertEquals("players: [broken", Files.readString(copy));
            Files.delete(copy);
        }
        // Full folders where the copies of the next seconds would go fail the copy.
        long now = Instant.now().getEpochSecond();
        // The names run 30 seconds ahead of now; the child x keeps each folder from being empty.
        for (long second = now; second < now + 30; second++) {
            Files.createDirectories(dir.resolve("accepted.yml.unreadable-" + second + "/x"));
        }
        // Saving is locked: the reset and Alex's acceptance are refused, so Steve stays accepted
        // and Alex stays held.
        has(play("/rulesfirst reload", "/rulesfirst reset Steve", "/rulesfirst check Steve", "join Alex",
                "click Alex Accept", "move Alex"), "The reset of Steve could not be saved",
                "Steve accepted rules version 1", "[Alex] Your acceptance could not be saved", "[Alex] cannot move");
        has(file("accepted.log"), "  Alex  ", "accepted v1 (NOT SAVED");
        assertEquals("players: [broken", file("accepted.yml"));
    }
}
