// Stand-in for Paper's DialogActionCallback; these screens have no inputs to respond with.
package io.papermc.paper.registry.data.dialog.action;

import net.kyori.adventure.audience.Audience;

public interface DialogActionCallback {
    void accept(Object response, Audience audience);
}
