// Stand-in for Paper's DialogBase; builder() gives the base itself to fill in.
package io.papermc.paper.registry.data.dialog;

import io.papermc.paper.registry.data.dialog.body.DialogBody;
import java.util.List;
import net.kyori.adventure.text.Component;

public final class DialogBase {
    public final Component title;
    public List<? extends DialogBody> body = List.of();

    private DialogBase(Component title) { this.title = title; }
    public static DialogBase builder(Component title) { return new DialogBase(title); }
    public DialogBase canCloseWithEscape(boolean value) { return this; } // no Escape key here
    public DialogBase body(List<? extends DialogBody> value) { body = value; return this; }
    public DialogBase build() { return this; }
}
