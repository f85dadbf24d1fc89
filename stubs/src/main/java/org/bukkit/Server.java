// Stand-in for a Paper server: enables the plug-in that plugin.yml names, then plays console lines (see README.md).
package org.bukkit;

import java.io.*;
import java.lang.reflect.Method;
import java.util.*;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.plain.PlainTextComponentSerializer;
import org.bukkit.command.*;
import org.bukkit.configuration.file.YamlConfiguration;
import org.bukkit.entity.Player;
import org.bukkit.event.*;
import org.bukkit.event.player.*;
import org.bukkit.plugin.java.JavaPlugin;

public final class Server implements CommandSender {
    private record Handler(EventPriority priority, Listener listener, Method method) {}

    private final PrintStream out;
    private final YamlConfiguration description = new YamlConfiguration();
    private final JavaPlugin plugin;
    private final List<Handler> handlers = new ArrayList<>();
    private final List<Map.Entry<Long, Runnable>> tasks = new ArrayList<>(); // by the tick each falls due on
    private final Map<String, Player> players = new HashMap<>();
    private long tick;

    public static void main(String[] args) throws Exception {
        Server server = new Server(new File("target/server/plugins/RulesFirst"), System.out);
        for (Scanner in = new Scanner(System.in); in.hasNextLine(); ) {
            try {
                server.play(in.nextLine());
            } catch (RuntimeException e) {
                server.print("console", e.toString());
            }
        }
        server.stop();
    }

    public Server(File dataFolder, PrintStream out) throws Exception {
        this.out = out;
        description.load(new File(Server.class.getResource("/plugin.yml").toURI()));
        plugin = (JavaPlugin) Class.forName(description.getString("main")).getConstructor().newInstance();
        plugin.init(this, dataFolder);
        plugin.onEnable();
    }

    public void stop() { plugin.onDisable(); }

    public void play(String line) {
        String[] words = line.trim().split(" +");
        String what = words[0];
        if (what.startsWith("/")) {
            if (!plugin.onCommand(this, new Command(), what.substring(1), Arrays.copyOfRange(words, 1, words.length))) {
                // The usage is printed as written, while Bukkit first replaces <command> with the
                // label.
                print("console", description.getString("commands." + what.substring(1) + ".usage"));
            }
        } else if (what.equals("wait")) {
            // 20 ticks make a second; scheduled tasks run only when a wait line moves this clock,
            // not on their own as on a real server.
            tick += Long.parseLong(words[1]) * 20;
            tasks.sort(Map.Entry.comparingByKey());
            while (!tasks.isEmpty() && tasks.get(0).getKey() <= tick) tasks.remove(0).getValue().run();
        } else if (what.equals("join")) {
            // ".NAME" is a Bedrock player: Floodgate ids have their upper 64 bits zero.
            Player player = players.computeIfAbsent(words[1], name -> new Player(this, name, name.startsWith(".")
                    ? new UUID(0, name.hashCode()) : UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes())));
            player.online = true;
            fire(new PlayerJoinEvent(player));
            player.playedBefore = true;
        } else {
            Player player = players.get(words[1]);
            if (!player.online) throw new IllegalStateException(words[1] + " is not online");
            switch (what) {
                case "move" -> {
                    PlayerMoveEvent event = new PlayerMoveEvent(player);
                    fire(event);
                    print(words[1], event.isCancelled() ? "cannot move" : "moves");
                }
                case "click" -> {
                    var button = player.screen.type.buttons().stream()
                            .filter(b -> plain(b.label()).equals(words[2])).findFirst().orElseThrow();
                    player.screen = null; // a click closes the screen
                    button.action().callback().accept(null, player);
                }
                case "quit" -> player.online = false;
                default -> throw new IllegalArgumentException("unknown line");
            }
        }
    }

    private void fire(Object event) {
        for (Handler handler : handlers) {
            if (!handler.method.getParameterTypes()[0].isInstance(event)) continue;
            try {
                handler.method.invoke(handler.listener, event);
            } catch (ReflectiveOperationException e) {
                // A throwing handler ends the event here and reaches the caller; Bukkit logs the
                // error and calls the remaining handlers.
                throw new IllegalStateException(e);
            }
        }
    }

    public void print(String who, String text) { out.println("[" + who + "] " + text); }
    public static String plain(Component text) { return PlainTextComponentSerializer.plainText().serialize(text); }

    @Override
    public void sendMessage(Component message) { print("console", plain(message)); }

    // The stand-in is its own scheduler and plugin manager.
    public Server getScheduler() { return this; }
    public Server getPluginManager() { return this; }
    public void runTaskLater(JavaPlugin plugin, Runnable task, long delay) { tasks.add(Map.entry(tick + delay, task)); }

    public void registerEvents(Listener listener, JavaPlugin plugin) {
        for (Method method : listener.getClass().getDeclaredMethods()) {
            EventHandler handler = method.getAnnotation(EventHandler.class);
            if (handler == null) continue;
            method.setAccessible(true);
            handlers.add(new Handler(handler.priority(), listener, method));
        }
        handlers.sort(Comparator.comparing(Handler::priority));
    }
}
