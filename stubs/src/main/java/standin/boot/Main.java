// The stand-in server's main class: weaves the mods' mixin configs with sponge-mixin, then runs the server (standin.StandInServer)
// with the mods loaded through the weaving class loader. Console lines come from standard input, or from a test's Handle.
package standin.boot;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.Semaphore;
import java.util.function.Consumer;
import java.util.stream.Stream;

public final class Main {
    private static IMixinTransformer transformer;

    private Main() {}

    public static void main(String[] args) throws Exception {
        BlockingQueue<String> input = new LinkedBlockingQueue<>();
        Thread reader = new Thread(() -> {
            try (BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8))) {
                for (String line; (line = in.readLine()) != null; ) input.put(line);
            } catch (Exception ignored) {
                // end of input
            }
            input.add("stop");
        }, "console");
        reader.setDaemon(true);
        reader.start();
        Thread server = run(Path.of("").toAbsolutePath(), input, System.out::println, () -> {}, true);
        server.join();
        System.exit(0);
    }

    /**
     * Starts the server in the working folder, for a test: ticks run only on `tick` and `wait` lines.
     * With clean, the folder's config/ and world/ are deleted first.
     */
    public static Handle start(boolean clean) throws Exception {
        Path dir = Path.of("").toAbsolutePath();
        if (clean) {
            for (String sub : new String[]{"config", "world"}) {
                if (!Files.exists(dir.resolve(sub))) continue;
                try (Stream<Path> files = Files.walk(dir.resolve(sub))) {
                    for (Path p : files.sorted(Comparator.reverseOrder()).toList()) Files.delete(p);
                }
            }
        }
        Handle handle = new Handle();
        handle.thread = run(dir, handle.input, handle::output, handle.done::release, false);
        handle.line("tick 0");
        return handle;
    }

    private static Thread run(Path dir, BlockingQueue<String> input, Consumer<String> out, Runnable lineDone, boolean realtime)
            throws Exception {
        ModClassLoader loader = new ModClassLoader(Main.class.getClassLoader(), transformer());
        Class<?> serverClass = Class.forName("standin.StandInServer", true, loader);
        Method runMethod = serverClass.getMethod("run", Path.class, BlockingQueue.class, Consumer.class, Runnable.class, boolean.class);
        Thread thread = new Thread(() -> {
            try {
                runMethod.invoke(null, dir, input, out, lineDone, realtime);
            } catch (Exception e) {
                e.printStackTrace();
                out.accept("[server] crashed: " + e.getCause());
                lineDone.run();
            }
        }, "Server thread");
        thread.setContextClassLoader(loader);
        thread.start();
        return thread;
    }

    /** Sponge-mixin, set up once: each fabric.mod.json's mixin configs added, the environment moved to its default phase. */
    private static synchronized IMixinTransformer transformer() throws Exception {
        if (transformer != null) return transformer;
        MixinBootstrap.init();
        Enumeration<URL> mods = Main.class.getClassLoader().getResources("fabric.mod.json");
        while (mods.hasMoreElements()) {
            try (InputStream in = mods.nextElement().openStream()) {
                JsonObject mod = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
                if (!mod.has("mixins")) continue;
                for (JsonElement config : mod.getAsJsonArray("mixins")) {
                    Mixins.addConfiguration(config.isJsonObject() ? config.getAsJsonObject().get("config").getAsString() : config.getAsString());
                }
            }
        }
        Method gotoPhase = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
        gotoPhase.setAccessible(true);
        gotoPhase.invoke(null, MixinEnvironment.Phase.INIT);
        gotoPhase.invoke(null, MixinEnvironment.Phase.DEFAULT);
        transformer = MixinService.transformerFactory.createTransformer();
        return transformer;
    }

    /** A running stand-in server, driven line by line. */
    public static final class Handle {
        private final BlockingQueue<String> input = new LinkedBlockingQueue<>();
        private final Semaphore done = new Semaphore(0);
        private final List<String> output = new ArrayList<>();
        private Thread thread;

        private synchronized void output(String line) {
            output.add(line);
            System.out.println(line);
        }

        /** Runs one console line and returns what was printed since the previous line. */
        public String line(String line) throws InterruptedException {
            input.put(line);
            done.acquire();
            synchronized (this) {
                String text = String.join("\n", output);
                output.clear();
                return text;
            }
        }

        /** Stops the server and waits for its end; returns what was printed meanwhile. */
        public String stop() throws InterruptedException {
            input.put("stop");
            thread.join();
            synchronized (this) {
                String text = String.join("\n", output);
                output.clear();
                return text;
            }
        }
    }
}
