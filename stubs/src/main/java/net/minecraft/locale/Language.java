// Stand-in for Minecraft: net.minecraft.locale.Language.
package net.minecraft.locale;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.File;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.JarURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import net.minecraft.network.chat.FormattedText;
import net.minecraft.util.FormattedCharSequence;

/** Language text by key. By default: every assets/<ns>/lang/en_us.json on the class path. */
public abstract class Language {
    private static volatile Language instance;

    public static Language getInstance() {
        Language l = instance;
        if (l == null) {
            synchronized (Language.class) {
                if (instance == null) instance = loadDefault();
                l = instance;
            }
        }
        return l;
    }

    public static void inject(Language language) {
        instance = language;
    }

    public abstract String getOrDefault(String key, String fallback);

    public abstract boolean has(String key);

    public String getOrDefault(String key) {
        return getOrDefault(key, key);
    }

    public FormattedCharSequence getVisualOrder(FormattedText text) {
        List<FormattedCharSequence> parts = new ArrayList<>();
        text.visit((style, s) -> parts.add(FormattedCharSequence.forward(s, style)), net.minecraft.network.chat.Style.EMPTY);
        return FormattedCharSequence.composite(parts);
    }

    public List<FormattedCharSequence> getVisualOrder(List<FormattedText> texts) {
        List<FormattedCharSequence> out = new ArrayList<>();
        for (FormattedText t : texts) out.add(getVisualOrder(t));
        return out;
    }

    public static Language fromMap(Map<String, String> map) {
        Map<String, String> copy = Map.copyOf(map);
        return new Language() {
            @Override public String getOrDefault(String key, String fallback) { return copy.getOrDefault(key, fallback); }
            @Override public boolean has(String key) { return copy.containsKey(key); }
        };
    }

    /** Reads every assets/&lt;namespace&gt;/lang/en_us.json found in directories and jars of the class path. */
    public static Language loadDefault() {
        Map<String, String> map = new HashMap<>();
        try {
            ClassLoader cl = Language.class.getClassLoader();
            // Unlike the game, whose default Language reads only the minecraft namespace's
            // en_us.json, this stub merges the en_us.json of every namespace it finds; a key found
            // in two files keeps the value read last.
            Enumeration<URL> roots = cl.getResources("assets");
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if (url.getProtocol().equals("file")) {
                    File[] nss = new File(url.toURI()).listFiles(File::isDirectory);
                    if (nss == null) continue;
                    for (File ns : nss) {
                        File f = new File(ns, "lang/en_us.json");
                        if (f.isFile()) try (InputStream in = f.toURI().toURL().openStream()) { read(in, map); }
                    }
                } else if (url.getProtocol().equals("jar")) {
                    JarFile jar = ((JarURLConnection) url.openConnection()).getJarFile();
                    Enumeration<JarEntry> es = jar.entries();
                    while (es.hasMoreElements()) {
                        String n = es.nextElement().getName();
                        if (n.matches("assets/[^/]+/lang/en_us\\.json")) {
                            try (InputStream in = jar.getInputStream(jar.getEntry(n))) { read(in, map); }
                        }
                    }
                }
            }
        } catch (Exception e) {
            System.err.println("[Language] could not read language files: " + e);
        }
        return fromMap(map);
    }

    private static void read(InputStream in, Map<String, String> map) throws java.io.IOException {
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
            for (Map.Entry<String, JsonElement> e : o.entrySet()) {
                // The game rewrites %d and %f style specifiers to %s and fails on a value that is
                // not a string; this stub stores each string as written and silently skips nested
                // objects and arrays.
                if (e.getValue().isJsonPrimitive()) map.put(e.getKey(), e.getValue().getAsString());
            }
        }
    }
}
