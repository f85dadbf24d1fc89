// Stand-in for Paper's DialogType: the buttons a screen has.
package io.papermc.paper.registry.data.dialog.type;

import io.papermc.paper.registry.data.dialog.ActionButton;
import java.util.List;

public record DialogType(List<ActionButton> buttons) {
    public static DialogType confirmation(ActionButton yes, ActionButton no) { return new DialogType(List.of(yes, no)); }
    public static DialogType notice() { return new DialogType(List.of()); }
}
