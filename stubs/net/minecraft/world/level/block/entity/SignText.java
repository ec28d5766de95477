// Stand-in for Minecraft 1.20.1 (host): the four lines of one sign side; immutable.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

public class SignText {
    private final Component[] messages;
    private final Component[] filteredMessages;
    private final boolean hasGlowingText;

    public SignText() {
        this(emptyLines(), emptyLines(), false);
    }

    private SignText(Component[] messages, Component[] filteredMessages, boolean hasGlowingText) {
        this.messages = messages;
        this.filteredMessages = filteredMessages;
        this.hasGlowingText = hasGlowingText;
    }

    private static Component[] emptyLines() {
        return new Component[] {Component.m_237113_(""), Component.m_237113_(""), Component.m_237113_(""), Component.m_237113_("")};
    }

    public Component getMessage(int line, boolean filtered) {
        return (filtered ? filteredMessages : messages)[line];
    }

    public SignText setMessage(int line, Component message) {
        return setMessage(line, message, message);
    }

    public SignText setMessage(int line, Component message, Component filteredMessage) {
        Component[] m = messages.clone();
        Component[] f = filteredMessages.clone();
        m[line] = message;
        f[line] = filteredMessage;
        return new SignText(m, f, hasGlowingText);
    }

    public boolean hasGlowingText() {
        return hasGlowingText;
    }

    public SignText setHasGlowingText(boolean glowing) {
        return new SignText(messages, filteredMessages, glowing);
    }
}
