// Stand-in for Bukkit's Player: what the player would see is printed by the stand-in server.
package org.bukkit.entity;

import io.papermc.paper.dialog.Dialog;
import java.util.UUID;
import net.kyori.adventure.dialog.DialogLike;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.command.CommandSender;

public class Player implements CommandSender {
    private final Server server;
    private final String name;
    private final UUID id;
    public boolean online, playedBefore; // kept by the stand-in server
    public Dialog screen;

    public Player(Server server, String name, UUID id) { this.server = server; this.name = name; this.id = id; }

    public String getName() { return name; }
    public UUID getUniqueId() { return id; }
    public boolean hasPlayedBefore() { return playedBefore; }
    public boolean isOnline() { return online; }

    /**
     * Unlike Bukkit, kicking fires no kick or quit event; the player is only marked offline.
     */
    public void kick(Component reason) { online = false; sendMessage(Component.text("kicked: ").append(reason)); }

    @Override
    public void sendMessage(Component message) { server.print(name, Server.plain(message)); }

    @Override
    public void showDialog(DialogLike dialog) {
        screen = (Dialog) dialog;
        StringBuilder line = new StringBuilder("screen \"" + Server.plain(screen.base.title) + "\":");
        screen.base.body.forEach(body -> line.append(' ').append(Server.plain(body.text())));
        screen.type.buttons().forEach(button -> line.append(" [").append(Server.plain(button.label())).append(']'));
        server.print(name, line.toString());
    }
}
