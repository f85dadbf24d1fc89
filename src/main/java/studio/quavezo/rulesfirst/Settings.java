/*
 * config.yml read into one value, so that a reload swaps all of it at once.
 */
package studio.quavezo.rulesfirst;

import java.util.List;

import org.bukkit.configuration.ConfigurationSection;

record Settings(int rulesVersion, List<String> rules, WelcomeMode welcomeMode, int welcomeDelaySeconds,
        String welcomeMessage, boolean skipBedrock) {

    enum WelcomeMode { EVERY_JOIN, FIRST_JOIN, NEVER }

    /** Throws IllegalArgumentException, naming the value, for an unknown welcome mode. */
    static Settings from(ConfigurationSection config) {
        return new Settings(config.getInt("rules-version", 1), config.getStringList("rules"),
                WelcomeMode.valueOf(config.getString("welcome.mode", "FIRST_JOIN")),
                config.getInt("welcome.delay-seconds", 3), config.getString("welcome.message", ""),
                config.getBoolean("skip-bedrock"));
    }
}
