// Stand-in for Minecraft's HungerManager (class_1702): a player's food and saturation levels.
package net.minecraft;

public class class_1702 {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;

    /** setFoodLevel */
    public void method_7580(int foodLevel) { this.foodLevel = foodLevel; }
    /** setSaturationLevel */
    public void method_7581(float saturationLevel) { this.saturationLevel = saturationLevel; }
}
