// Stand-in for Minecraft's MobEntity (class_1308): a living entity that may have its AI turned off and be kept loaded.
package net.minecraft;

public abstract class class_1308 extends class_1309 {
    private boolean aiDisabled;
    private boolean persistent;

    protected class_1308(class_1937 world) { super(world); }

    /** setAiDisabled */
    public void method_5977(boolean aiDisabled) { this.aiDisabled = aiDisabled; }
    /** setPersistent */
    public void method_5971() { this.persistent = true; }
}
