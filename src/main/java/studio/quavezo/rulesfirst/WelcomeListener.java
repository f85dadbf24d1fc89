/*
 * Schedules the welcome dialog a set delay after a join when the current settings want it for this
 * player, then repeats the same check when the delayed task runs. The first-visit flag is read
 * once at join and reused by both checks, and the state is fetched fresh each time so the later
 * check sees any reload.
 */
package studio.quavezo.rulesfirst;

import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerJoinEvent;

/**
 * Shows the welcome screen a short delay after a join, when the settings want it.
 */
final class WelcomeListener implements Listener {

    private final RulesFirst plugin;

    WelcomeListener(RulesFirst plugin) {
        this.plugin = plugin;
    }

    /**
     * MONITOR runs after listeners at every other priority for the join.
     */
    @EventHandler(priority = EventPriority.MONITOR)
    void onJoin(PlayerJoinEvent event) {
        RulesFirst.State state = plugin.state();
        Player player = event.getPlayer();
        boolean firstVisit = !player.hasPlayedBefore();
        if (state == null || !wanted(state.settings(), player, firstVisit)) return;

        // Seconds become ticks at 20 per second, and anything below one tick is raised to 1; for
        // example, 3 seconds gives 60 ticks and 0 gives 1.
        long delay = Math.max(1L, state.settings().welcomeDelaySeconds() * 20L);
        plugin.getServer().getScheduler().runTaskLater(plugin, () -> {
            // Check again when the task runs, so a reload or a disconnect in
            // between stops the screen showing.
            RulesFirst.State now = plugin.state();
            if (player.isOnline() && now != null && wanted(now.settings(), player, firstVisit)) {
                player.showDialog(now.screens().welcome(player.getName()));
            }
        }, delay);
    }

    /** Whether the welcome screen is wanted for this join. */
    private static boolean wanted(Settings settings, Player player, boolean firstVisit) {
        boolean byMode = switch (settings.welcomeMode()) {
            case EVERY_JOIN -> true;
            case FIRST_JOIN -> firstVisit;
            case NEVER -> false;
        };
        // A Bedrock player, as GateListener.Bedrock.is reports by id, is skipped only when
        // skipBedrock is set.
        return byMode && !(settings.skipBedrock() && GateListener.Bedrock.is(player.getUniqueId()));
    }

}
