/*
 * The screens of one Settings. The rules screen is shown again on every held move, so it is built
 * once with buttons that never run out; the welcome screen names the player, so it is built each time.
 */
package studio.quavezo.rulesfirst;

import io.papermc.paper.dialog.Dialog;
import io.papermc.paper.registry.data.dialog.ActionButton;
import io.papermc.paper.registry.data.dialog.DialogBase;
import io.papermc.paper.registry.data.dialog.action.DialogAction;
import io.papermc.paper.registry.data.dialog.body.DialogBody;
import io.papermc.paper.registry.data.dialog.type.DialogType;
import java.time.temporal.ChronoUnit;
import java.util.List;
import java.util.function.BiConsumer;

import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.event.ClickCallback;
import org.bukkit.entity.Player;

final class Screens {

    private static final ClickCallback.Options REUSABLE = ClickCallback.Options.builder()
            .uses(ClickCallback.UNLIMITED_USES).lifetime(ChronoUnit.DECADES.getDuration()).build();

    private final Settings settings;
    private final Dialog rules;

    Screens(Settings settings, GateListener gate) {
        this.settings = settings;
        rules = dialog("Server rules", false, settings.rules(),
                DialogType.confirmation(button("Accept", gate::accept), button("Decline", gate::decline)));
    }

    Dialog rules() {
        return rules;
    }

    Dialog welcome(String name) {
        return dialog("Welcome", true, List.of(settings.welcomeMessage().replace("{player}", name)),
                DialogType.notice());
    }

    /** The gate is handed the rules version that this screen showed. */
    private ActionButton button(String label, BiConsumer<Player, Integer> action) {
        return ActionButton.create(Component.text(label), null, 100, DialogAction.customClick(
                (response, audience) -> action.accept((Player) audience, settings.rulesVersion()), REUSABLE));
    }

    private static Dialog dialog(String title, boolean escape, List<String> lines, DialogType type) {
        return Dialog.create(builder -> builder.empty().type(type)
                .base(DialogBase.builder(Component.text(title)).canCloseWithEscape(escape)
                        .body(lines.stream().map(line -> DialogBody.plainMessage(Component.text(line))).toList())
                        .build()));
    }
}
