// Stand-in for Minecraft 1.20.1 (host): text style (colour only).
package net.minecraft.network.chat;

public class Style {
    public static final Style EMPTY = new Style(null);

    private final TextColor color;

    private Style(TextColor color) {
        this.color = color;
    }

    public TextColor getColor() {
        return color;
    }

    public Style m_178520_(int rgb) {
        return new Style(TextColor.fromRgb(rgb));
    }
}
