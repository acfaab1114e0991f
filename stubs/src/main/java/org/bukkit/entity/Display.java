// Stand-in for Paper 1.21's org.bukkit.entity.Display: transformation (handed out as a copy),
// billboard, view range, shadow radius, width and height.
package org.bukkit.entity;

import org.bukkit.util.Transformation;
import org.joml.Quaternionf;
import org.joml.Vector3f;

public class Display extends Entity {
    public enum Billboard { FIXED, VERTICAL, HORIZONTAL, CENTER }

    private Transformation transformation =
            new Transformation(new Vector3f(), new Quaternionf(), new Vector3f(1, 1, 1), new Quaternionf());
    private Billboard billboard = Billboard.FIXED;
    private float viewRange = 1.0f;
    private float shadowRadius;
    private float displayWidth;
    private float displayHeight;

    public Transformation getTransformation() { return copy(transformation); }
    public void setTransformation(Transformation t) { this.transformation = copy(t); }
    public Billboard getBillboard() { return billboard; }
    public void setBillboard(Billboard billboard) { this.billboard = billboard; }
    public float getViewRange() { return viewRange; }
    public void setViewRange(float range) { this.viewRange = range; }
    public float getShadowRadius() { return shadowRadius; }
    public void setShadowRadius(float radius) { this.shadowRadius = radius; }
    public float getDisplayWidth() { return displayWidth; }
    public void setDisplayWidth(float width) { this.displayWidth = width; }
    public float getDisplayHeight() { return displayHeight; }
    public void setDisplayHeight(float height) { this.displayHeight = height; }

    private static Transformation copy(Transformation t) {
        return new Transformation(t.getTranslation(), t.getLeftRotation(), t.getScale(), t.getRightRotation());
    }
}
