// Stand-in for Minecraft's ServerTask (class_3738): a task the server runs once its tick count reaches the given one.
package net.minecraft;

public class class_3738 implements Runnable {
    private final int creationTicks;
    private final Runnable runnable;

    public class_3738(int creationTicks, Runnable runnable) {
        this.creationTicks = creationTicks;
        this.runnable = runnable;
    }

    /** getCreationTicks */
    public int method_16338() { return creationTicks; }

    @Override
    public void run() { runnable.run(); }
}
