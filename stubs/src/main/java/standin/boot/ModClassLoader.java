// Part of the stand-in server: loads the mods and the stand-ins they run on, each class woven by sponge-mixin on its way in.
package standin.boot;

import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.IOException;
import java.io.InputStream;

final class ModClassLoader extends ClassLoader {
    /** Libraries and the boot classes stay shared with the class path's own loader. */
    private static final String[] SHARED = {"java.", "javax.", "jdk.", "sun.", "com.sun.", "kotlin.", "kotlinx.", "org.jetbrains.",
        "org.intellij.", "com.google.", "org.slf4j.", "org.spongepowered.", "org.objectweb.", "org.junit.", "org.opentest4j.",
        "org.apiguardian.", "org.apache.", "org.xml.", "org.w3c.", "standin.boot."};

    private final IMixinTransformer transformer;

    ModClassLoader(ClassLoader parent, IMixinTransformer transformer) {
        super("mods", parent);
        this.transformer = transformer;
    }

    static byte[] classBytes(String name) throws IOException {
        try (InputStream in = ModClassLoader.class.getClassLoader().getResourceAsStream(name.replace('.', '/') + ".class")) {
            return in == null ? null : in.readAllBytes();
        }
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        // Any other class is defined here from the class-path bytes even when the parent could
        // load it, reversing ClassLoader's default parent-first order.
        for (String prefix : SHARED) if (name.startsWith(prefix)) return super.loadClass(name, resolve);
        synchronized (getClassLoadingLock(name)) {
            Class<?> loaded = findLoadedClass(name);
            if (loaded == null) {
                byte[] bytes;
                try {
                    bytes = classBytes(name);
                } catch (IOException e) {
                    throw new ClassNotFoundException(name, e);
                }
                if (bytes == null) throw new ClassNotFoundException(name);
                bytes = transformer.transformClassBytes(name, name, bytes);
                loaded = defineClass(name, bytes, 0, bytes.length);
            }
            if (resolve) resolveClass(loaded);
            return loaded;
        }
    }
}
