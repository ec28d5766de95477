// Stand-in for Minecraft 1.20.1 (host): the four lines of one sign side; immutable.
package net.minecraft.world.level.block.entity;

import net.minecraft.network.chat.Component;

public class SignText {
    private final Component[] messages;
    private final boolean hasGlowingText;

    public SignText() {
        this(new Component[] {Component.m_237113_(""), Component.m_237113_(""), Component.m_237113_(""), Component.m_237113_("")}, false);
    }

    private SignText(Component[] messages, boolean hasGlowingText) {
        this.messages = messages;
        this.hasGlowingText = hasGlowingText;
    }

    /** No text is filtered here, so both views are the same. */
    public Component getMessage(int line, boolean filtered) {
        return messages[line];
    }

    public SignText m_276913_(int line, Component message) {
        Component[] m = messages.clone();
        m[line] = message;
        return new SignText(m, hasGlowingText);
    }

    public boolean hasGlowingText() {
        return hasGlowingText;
    }

    public SignText m_277132_(boolean glowing) {
        return new SignText(messages, glowing);
    }
}
