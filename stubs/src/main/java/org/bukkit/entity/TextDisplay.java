// Stand-in for Paper 1.21's org.bukkit.entity.TextDisplay: a display showing text.
package org.bukkit.entity;

import net.kyori.adventure.text.Component;
import org.bukkit.Color;

public class TextDisplay extends Display {
    public enum TextAlignment { CENTER, LEFT, RIGHT }

    private Component text = Component.empty();
    private TextAlignment alignment = TextAlignment.CENTER;
    private Color backgroundColor;
    private boolean seeThrough;
    private boolean shadowed;

    public Component text() { return text; }
    public void text(Component text) {
        getWorld().getServer().checkPrimaryThread("Text display change");
        this.text = text == null ? Component.empty() : text;
    }
    public TextAlignment getAlignment() { return alignment; }
    public void setAlignment(TextAlignment alignment) { this.alignment = alignment; }
    public Color getBackgroundColor() { return backgroundColor; }
    public void setBackgroundColor(Color color) { this.backgroundColor = color; }
    public boolean isSeeThrough() { return seeThrough; }
    public void setSeeThrough(boolean seeThrough) { this.seeThrough = seeThrough; }
    public boolean isShadowed() { return shadowed; }
    public void setShadowed(boolean shadowed) { this.shadowed = shadowed; }
}
