// Stand-in for Paper's DialogBody: plain message lines only.
package io.papermc.paper.registry.data.dialog.body;

import net.kyori.adventure.text.Component;

public record DialogBody(Component text) {
    public static DialogBody plainMessage(Component text) { return new DialogBody(text); }
}
