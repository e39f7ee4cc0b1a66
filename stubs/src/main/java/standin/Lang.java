// Part of the stand-in server: renders translatable texts from the en_us lang files of the mods on the class path.
package standin;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.MissingFormatArgumentException;
import java.util.IllegalFormatException;

public final class Lang {
    private static Map<String, String> entries;

    private Lang() {}

    private static synchronized Map<String, String> entries() {
        if (entries != null) return entries;
        entries = new HashMap<>();
        ClassLoader loader = Lang.class.getClassLoader();
        try {
            Enumeration<URL> mods = loader.getResources("fabric.mod.json");
            java.util.List<String> ids = new java.util.ArrayList<>(java.util.List.of("minecraft", "cobblemon"));
            while (mods.hasMoreElements()) {
                try (InputStream in = mods.nextElement().openStream()) {
                    ids.add(new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class).get("id").getAsString());
                }
            }
            for (String id : ids) {
                try (InputStream in = loader.getResourceAsStream("assets/" + id + "/lang/en_us.json")) {
                    if (in == null) continue;
                    JsonObject lang = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
                    lang.entrySet().forEach(e -> entries.put(e.getKey(), e.getValue().getAsString()));
                }
            }
        } catch (Exception e) {
            throw new IllegalStateException("lang files", e);
        }
        return entries;
    }

    public static String translate(String key, Object[] args) {
        String pattern = entries().get(key);
        if (pattern == null) return key;
        Object[] plain = new Object[args.length];
        // Text arguments are flattened to plain strings here, whereas Minecraft inserts them as
        // text parts that keep their own styles.
        for (int i = 0; i < args.length; i++) plain[i] = args[i] instanceof net.minecraft.class_2561 t ? t.getString() : args[i];
        try {
            return String.format(pattern, plain);
        } catch (MissingFormatArgumentException e) {
            return pattern;
        } catch (IllegalFormatException e) {
            return pattern;
        }
    }
}
