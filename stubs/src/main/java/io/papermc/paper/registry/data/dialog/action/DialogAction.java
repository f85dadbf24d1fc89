// Stand-in for Paper's DialogAction: a custom click, its uses and lifetime not kept.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.text.event.ClickCallback;

public record DialogAction(DialogActionCallback callback) {
    public static DialogAction customClick(DialogActionCallback callback, ClickCallback.Options options) { return new DialogAction(callback); }
}
