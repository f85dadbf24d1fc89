// Stand-in for Bukkit's CommandSender, an adventure Audience as on Paper.
package org.bukkit.command;

import net.kyori.adventure.audience.Audience;

public interface CommandSender extends Audience {}
