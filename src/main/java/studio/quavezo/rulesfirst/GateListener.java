/*
 * Holds a player who has not accepted the current rules version: the rules screen is shown on join
 * and on every move, which is cancelled.
 */
package studio.quavezo.rulesfirst;

import java.util.UUID;

import net.kyori.adventure.text.Component;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;
import org.bukkit.event.player.PlayerMoveEvent;

final class GateListener implements Listener {

    /** Floodgate gives Bedrock players ids whose upper 64 bits are zero. */
    static final class Bedrock {
        static boolean is(UUID id) {
            return id.getMostSignificantBits() == 0;
        }
    }

    private final RulesFirst plugin;
    private final Store store;

    GateListener(RulesFirst plugin, Store store) {
        this.plugin = plugin;
        this.store = store;
    }

    @EventHandler
    void onJoin(PlayerJoinEvent event) {
        hold(event.getPlayer());
    }

    @EventHandler
    void onMove(PlayerMoveEvent event) {
        if (hold(event.getPlayer())) event.setCancelled(true);
    }

    /** Shows the rules screen to a held player, and says whether they are held. */
    private boolean hold(Player player) {
        RulesFirst.State state = plugin.state();
        UUID id = player.getUniqueId();
        if (state == null || store.version(id) >= state.settings().rulesVersion()
                || state.settings().skipBedrock() && Bedrock.is(id)) return false;
        player.showDialog(state.screens().rules());
        return true;
    }

    void accept(Player player, int version) {
        player.sendMessage(Component.text(store.accept(player.getUniqueId(), player.getName(), version)
                ? "Thank you for accepting the rules. Have fun!"
                : "Your acceptance could not be saved, so you will be asked again."));
    }

    void decline(Player player, int version) {
        store.note(player.getName() + "  " + player.getUniqueId() + "  declined v" + version);
        player.kick(Component.text("You need to accept the rules to play here."));
    }
}
