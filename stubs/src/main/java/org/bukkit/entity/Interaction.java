// Stand-in for Paper 1.21's org.bukkit.entity.Interaction: an invisible box players can right-click.
package org.bukkit.entity;

public class Interaction extends Entity {
    private float width = 1f;
    private float height = 1f;

    public float getInteractionWidth() { return width; }
    public void setInteractionWidth(float width) { this.width = width; }
    public float getInteractionHeight() { return height; }
    public void setInteractionHeight(float height) { this.height = height; }
}
