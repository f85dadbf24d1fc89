// Stand-in for Paper's ActionButton.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.action.DialogAction;
import net.kyori.adventure.text.Component;

public record ActionButton(Component label, DialogAction action) {
    /**
     * Tooltip and width are dropped, unlike Paper's ActionButton.
     */
    public static ActionButton create(Component label, Component tooltip, int width, DialogAction action) { return new ActionButton(label, action); }
}
