/*
 * The class the server enables, and /rulesfirst. The Store lives as long as the plug-in; a reload
 * replaces the State whole, so a listener never sees half of one.
 */
package studio.quavezo.rulesfirst;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.command.Command;
import org.bukkit.command.CommandSender;
import org.bukkit.plugin.java.JavaPlugin;

public final class RulesFirst extends JavaPlugin {

    /**
     * Screens bind their buttons to these settings' rules version, so the two are built and
     * replaced together.
     */
    record State(Settings settings, Screens screens) {}

    private Store store;
    /**
     * Must exist before loadSettings runs, because Screens captures gate::accept, which throws
     * NullPointerException on a null gate.
     */
    private GateListener gate;
    /** Null before enable, after disable, or when no settings could be read. */
    private volatile State state;

    State state() {
        return state;
    }

    @Override
    public void onEnable() {
        saveDefaultConfig();
        store = new Store(this);
        store.load();
        gate = new GateListener(this, store);
        // A failed read leaves state null; the listeners are still registered, and hold lets
        // everyone through while state is null.
        String failed = loadSettings();
        if (failed != null) getLogger().severe(failed);
        getServer().getPluginManager().registerEvents(gate, this);
        getServer().getPluginManager().registerEvents(new WelcomeListener(this), this);
    }

    @Override
    public void onDisable() {
        // With state null, hold returns false, so every player moves freely.
        state = null;
    }

    /** Null once the new State is in; otherwise why not, and the old one stays. */
    private String loadSettings() {
        // reloadConfig does not throw on a bad file, so only an IllegalArgumentException from
        // Settings.from keeps the old State.
        reloadConfig();
        try {
            Settings settings = Settings.from(getConfig());
            // state is assigned only after Settings and Screens are both built, so a throw leaves
            // the previous State in place.
            state = new State(settings, new Screens(settings, gate));
            return null;
        } catch (IllegalArgumentException e) {
            return "config.yml was not loaded: " + e.getMessage();
        }
    }

    @Override
    public boolean onCommand(CommandSender sender, Command command, String label, String[] args) {
        String sub = args.length > 0 ? args[0] : "";
        String answer;
        if (args.length == 1 && sub.equalsIgnoreCase("reload")) {
            // Records are reread even when the settings then fail to load.
            store.load();
            answer = loadSettings();
            // answer is null only after loadSettings has set state, so state is not null here.
            if (answer == null) answer = "Reloaded: rules version " + state.settings().rulesVersion()
                    + ", accepted by " + store.count() + " players.";
        } else if (args.length == 2 && (sub.equalsIgnoreCase("reset") || sub.equalsIgnoreCase("check"))) {
            answer = answer(sub.equalsIgnoreCase("reset"), args[1]);
        } else {
            // False makes the server show the command's usage.
            return false;
        }
        sender.sendMessage(Component.text(answer));
        return true;
    }

    private String answer(boolean reset, String who) {
        UUID id;
        try {
            // who is tried as an id first; text such as Steve, not being a UUID, falls back to a
            // name lookup.
            id = UUID.fromString(who);
        } catch (IllegalArgumentException e) {
            id = store.findByName(who);
        }
        if (id == null) return "No single accepted player is named " + who + "; their id works too.";
        if (reset) return switch (store.reset(id)) {
            case DONE -> who + " will be asked to accept the rules again.";
            case NOT_FOUND -> who + " has not accepted the rules, so there is nothing to reset.";
            case NOT_SAVED -> "The reset of " + who + " could not be saved; see the server log.";
        };
        int version = store.version(id);
        // A version of 0 is read as never having accepted.
        return version == 0 ? who + " has not accepted the rules."
                : who + " accepted rules version " + version + " at " + store.acceptedAt(id) + ".";
    }
}
