/*
 * Keeps an in-memory map from player id to the rules version they accepted, mirrored in a YAML
 * document that is written to disk after each change and read back by load. accept and reset
 * change the YAML first, save it through a temporary file, and touch the map only once that save
 * succeeds. On failure the earlier entry is rebuilt from a snapshot taken beforehand. Every
 * acceptance and reset is also appended to a plain-text log, which still records acceptances while
 * saving is refused. The non-private methods synchronize on the instance, so the map, the YAML and
 * the locked flag always change together.
 */
package studio.quavezo.rulesfirst;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.temporal.ChronoUnit;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.logging.Level;

import org.bukkit.configuration.ConfigurationSection;
import org.bukkit.configuration.InvalidConfigurationException;
import org.bukkit.configuration.file.YamlConfiguration;

/**
 * The record of who has accepted, persisted as {@code accepted.yml}.
 *
 * <p>Deleting the file and reloading resets everyone, and editing it changes
 * who counts as accepted.
 *
 * <p>{@link #accept(UUID, String, int)} reports whether the write reached disk.
 *
 * <p>{@code accepted.log} is kept beside it as a paper trail.
 */
final class Store {

    /** What a reset did, so the command can answer for it. */
    enum Reset {
        /** The player is off the list, and the change is on disk. */
        DONE,
        /** The player was never on it, so there is nothing to reset. */
        NOT_FOUND,
        /** The save failed, so the record was put back. */
        NOT_SAVED
    }

    private final RulesFirst plugin;
    private final File file;
    private final File log;

    /**
     * Accepted version per player id; an id with no entry reads as version 0 through version().
     */
    private final Map<UUID, Integer> versions = new HashMap<>();
    /**
     * The whole document that save writes. It also holds names and timestamps, which findByName
     * and acceptedAt read from here rather than from the map.
     */
    private YamlConfiguration yaml = new YamlConfiguration();

    /**
     * Writing is locked off after the file was found unreadable and could not be
     * copied aside either, so the only copy is not overwritten. Acceptances then
     * go only to the log. A successful load clears this once the file is fixed.
     */
    private boolean locked;

    /**
     * Nothing is read here, so no records are held until load runs.
     */
    Store(RulesFirst plugin) {
        this.plugin = plugin;
        this.file = new File(plugin.getDataFolder(), "accepted.yml");
        this.log = new File(plugin.getDataFolder(), "accepted.log");
    }

    /**
     * Reads the file into memory.
     *
     * <p>When it cannot be read, it is copied aside rather than left where the
     * next save would overwrite it, and the records already in memory are kept.
     * The file is never repaired, that is for a person.
     */
    synchronized void load() {
        if (!file.exists()) {
            // With no file there is no record, so drop the one held from before.
            versions.clear();
            yaml = new YamlConfiguration();
            locked = false;
            return;
        }

        // Parsing into a separate document means a failure leaves the current yaml and map as they
        // were.
        YamlConfiguration fresh = new YamlConfiguration();
        try {
            fresh.load(file);
        } catch (IOException | InvalidConfigurationException e) {
            // The copy is suffixed with the current epoch second. REPLACE_EXISTING lets a second
            // failure within the same second overwrite the earlier copy.
            File copy = new File(file.getParentFile(),
                    "accepted.yml.unreadable-" + Instant.now().getEpochSecond());
            boolean copied;
            try {
                Files.copy(file.toPath(), copy.toPath(), StandardCopyOption.REPLACE_EXISTING);
                copied = true;
            } catch (IOException copyFailed) {
                // Failing to copy leaves the file in place, so the first save
                // would overwrite it and every record would be lost.
                plugin.getLogger().log(Level.WARNING,
                        "Could not copy the unreadable accepted.yml aside", copyFailed);
                copied = false;
            }
            // The message depends on whether an earlier successful load left records in memory. On
            // a first failed load the map is empty, so nobody counts as accepted.
            String still = versions.isEmpty()
                    ? "players will be asked to accept the rules again."
                    : "the records already loaded are still in use.";
            if (copied) {
                plugin.getLogger().log(Level.SEVERE, "accepted.yml could not be read. A copy was kept as "
                        + copy.getName() + "; " + still, e);
            } else {
                locked = true;
                plugin.getLogger().log(Level.SEVERE, "accepted.yml could not be read or copied, so it will"
                        + " not be written to until it is fixed and /rulesfirst reload is run."
                        + " Acceptances are only written to accepted.log meanwhile; " + still, e);
            }
            // Returning keeps versions, yaml and locked unchanged. After a successful copy, locked
            // is left as it was, so a later save may write the in-memory document over the
            // unreadable file.
            return;
        }

        // A single record keyed by a name that is not a UUID must not void the
        // whole file, that would read as everyone being unaccepted.
        Map<UUID, Integer> read = new HashMap<>();
        ConfigurationSection players = fresh.getConfigurationSection("players");
        if (players != null) {
            for (String key : players.getKeys(false)) {
                try {
                    // A record with no version reads as 0, the same value version() gives an
                    // unknown player.
                    read.put(UUID.fromString(key), players.getInt(key + ".version", 0));
                } catch (IllegalArgumentException e) {
                    plugin.getLogger().warning("accepted.yml: '" + key + "' is not a player id, skipped.");
                }
            }
        }

        // Swapping in only after the whole file parsed means no half-read state is ever held.
        versions.clear();
        versions.putAll(read);
        yaml = fresh;
        locked = false;
    }

    /**
     * Returns 0 for a player with no record, including ids skipped at load.
     */
    synchronized int version(UUID id) {
        return versions.getOrDefault(id, 0);
    }

    /** How many players have accepted. */
    synchronized int count() {
        return versions.size();
    }

    /**
     * Writes the acceptance and reports whether it reached disk.
     *
     * <p>False means the change is undone in memory and nothing new is in the
     * file. The reason is in the server log.
     */
    synchronized boolean accept(UUID id, String name, int version) {
        // The key is the UUID's string form, which is what load parses back with UUID.fromString.
        String path = "players." + id;
        // Taken before any change so restore can rebuild the entry exactly.
        Object before = snapshot(path);
        Integer beforeVersion = versions.get(id);
        String at = now();

        // Clearing the whole entry first drops any other keys, so the saved record holds only
        // name, version and time.
        yaml.set(path, null);
        yaml.set(path + ".name", name);
        yaml.set(path + ".version", version);
        yaml.set(path + ".accepted-at", at);

        if (!save()) {
            // Put the record back exactly as it was, rather than resetting the
            // player, which they did not ask for.
            restore(path, before);
            // The log line is still written, marked as not saved. While writing is locked this is
            // the only record of the acceptance.
            append(at + "  " + name + "  " + id + "  accepted v" + version
                    + " (NOT SAVED to accepted.yml: will be asked again)");
            return false;
        }
        // The map changes only after the file holds the change, so version() never reports an
        // acceptance the file lacks.
        versions.put(id, version);
        append(at + "  " + name + "  " + id + "  accepted v" + version);
        return true;
    }

    /**
     * Takes a player off the list so they are asked again.
     *
     * <p>Gone from memory only once the write to the file succeeds. A failed
     * reset says so instead, and leaves the record untouched.
     */
    synchronized Reset reset(UUID id) {
        String path = "players." + id;
        Object before = snapshot(path);
        // Either the map or the yaml holding the entry is enough to go ahead, so an entry present
        // in only one of them is still removed.
        if (!versions.containsKey(id) && before == null) return Reset.NOT_FOUND;

        yaml.set(path, null);
        if (!save()) {
            restore(path, before);
            return Reset.NOT_SAVED;
        }
        // Removed from memory only after a successful save, matching the order used in accept.
        versions.remove(id);
        append(now() + "  " + id + "  reset by an admin");
        return Reset.DONE;
    }

    /** Finds an accepted id by its last known name, or null if none or more than one match. */
    synchronized UUID findByName(String name) {
        ConfigurationSection players = yaml.getConfigurationSection("players");
        if (players == null) return null;
        // Lookup is case-insensitive, so two ids can both match by different
        // capitalisation; keep only a unique match rather than taking whichever
        // entry iteration meets first.
        UUID found = null;
        for (String key : players.getKeys(false)) {
            // A record without a name compares against the empty string, so it matches only an
            // empty name.
            if (!name.equalsIgnoreCase(players.getString(key + ".name", ""))) continue;
            // A second match ends the search at once with null.
            if (found != null) return null;
            try {
                found = UUID.fromString(key);
            } catch (IllegalArgumentException ignored) {}
        }
        return found;
    }

    /** A copy of whatever sits at {@code path}, for putting back after a failed save. */
    private Object snapshot(String path) {
        // A record is copied as its top-level values map, while a plain value or null is returned
        // as is. A null snapshot makes restore delete the path.
        ConfigurationSection section = yaml.getConfigurationSection(path);
        return section == null ? yaml.get(path) : section.getValues(false);
    }

    private void restore(String path, Object before) {
        // A map is rebuilt as a section so the entry regains its nested shape, and any other
        // value, including null, is set back directly.
        if (before instanceof Map<?, ?> values) {
            yaml.createSection(path, values);
        } else {
            yaml.set(path, before);
        }
    }

    synchronized String acceptedAt(UUID id) {
        // Read from the yaml, so this is null for a player with no record.
        return yaml.getString("players." + id + ".accepted-at");
    }

    /** A line in the paper trail that has no accompanying record change. */
    synchronized void note(String line) {
        append(now() + "  " + line);
    }

    /**
     * Writes to a temporary file and then swaps it in, so a crash or a full disk
     * mid-write cannot cut the file short.
     *
     * <p>Returns false if the record could not be written. The caller undoes the
     * change, so memory does not hold a record the file lacks.
     */
    private boolean save() {
        // The failed save is reported to the caller like any other, so accept and reset undo their
        // change.
        if (locked) {
            // Refuse rather than overwrite the only copy of the unreadable file.
            plugin.getLogger().severe("accepted.yml was not saved because it could not be read"
                    + " earlier. Fix it, then run /rulesfirst reload.");
            return false;
        }
        try {
            plugin.getDataFolder().mkdirs();
            // The temporary file sits in the same folder as the target, so the move stays on one
            // filesystem.
            File tmp = new File(file.getParentFile(), "accepted.yml.tmp");
            yaml.save(tmp);
            // Fall back to a plain replace where the filesystem cannot move atomically.
            try {
                Files.move(tmp.toPath(), file.toPath(),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (IOException atomicFailed) {
                // The plain move still replaces the target in one call, but without the atomic
                // guarantee.
                Files.move(tmp.toPath(), file.toPath(), StandardCopyOption.REPLACE_EXISTING);
            }
            return true;
        } catch (IOException | RuntimeException e) {
            plugin.getLogger().log(Level.SEVERE, "Could not save accepted.yml", e);
            return false;
        }
    }

    private void append(String line) {
        // Creates the folder when the log is first written before any save.
        plugin.getDataFolder().mkdirs();
        try {
            // CREATE with APPEND starts the file on first use and adds exactly one line per call.
            Files.writeString(log.toPath(), line + System.lineSeparator(), StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND, StandardOpenOption.WRITE);
        } catch (IOException e) {
            // A log failure is only warned about, so it never changes what accept or reset return.
            plugin.getLogger().log(Level.WARNING, "Could not write accepted.log", e);
        }
    }

    /** A UTC timestamp, whole seconds are enough to read the log by. */
    private static String now() {
        // Instant.toString gives the ISO-8601 UTC form ending in Z.
        return Instant.now().truncatedTo(ChronoUnit.SECONDS).toString();
    }
}
