package net.torletra.client;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

/**
 * The shop's search grammar.
 *
 * <p>Free text matches the item's name or id; prefixes reach other facets: {@code @mod} ·
 * {@code #tooltip} (builds each item's tooltip once and caches it) · {@code $tag} · {@code &id}.
 * A space means and, {@code |} means or (and binds tighter than or), a leading {@code -} negates,
 * and a quoted token may hold spaces.</p>
 */
public final class ShopSearch {
    private ShopSearch() {}

    /** Per-item derived data, computed on first matching query and kept for the session. */
    private static final java.util.Map<Item, String> TOOLTIPS = new java.util.HashMap<>();
    private static final java.util.Map<Item, String> TAGS = new java.util.HashMap<>();

    /** One searchable candidate and its facets. */
    public record Target(ItemStack stack, String name, String id, String namespace, String modName) {}

    private record Term(char kind, String text, boolean negate) {}

    /** A parsed query: clauses (or) of terms (and). Empty means "match everything". */
    public static final class Query {
        private final List<List<Term>> groups;

        private Query(List<List<Term>> groups) {
            this.groups = groups;
        }

        public boolean isEmpty() {
            return groups.isEmpty();
        }

        public boolean matches(Target t) {
            // A query with no groups matches every candidate.
            if (groups.isEmpty()) return true;
            for (List<Term> g : groups) {
                boolean all = true;
                for (Term term : g) {
                    // With negate false, a term fails when the test is false. With negate true, it
                    // fails when the test is true.
                    if (test(term, t) == term.negate()) { // a term fails when its result equals its negation flag
                        all = false;
                        break;
                    }
                }
                if (all) return true;
            }
            return false;
        }
    }

    /** Parse a raw search string; the query is lowercased first. */
    public static Query parse(String raw) {
        List<List<Term>> groups = new ArrayList<>();
        // Splitting on "|" first makes "and" bind tighter: "a b|-c" gives [[a, b], [not c]].
        for (String part : raw.toLowerCase(Locale.ROOT).split("\\|")) {
            List<Term> terms = new ArrayList<>();
            for (String tok : tokens(part.trim())) {
                // A lone "-" is kept as a literal term, not a negation.
                boolean neg = tok.startsWith("-") && tok.length() > 1;
                if (neg) tok = tok.substring(1);
                char kind = ' ';
                // The prefix is read after the "-", so "-@mod" negates a mod term, while "@-x"
                // searches mods for "-x".
                if (!tok.isEmpty() && "@#$&".indexOf(tok.charAt(0)) >= 0) {
                    kind = tok.charAt(0);
                    tok = tok.substring(1);
                }
                // Quotes are stripped after the prefix check, so "\"@x\"" is free text for "@x".
                tok = tok.replace("\"", ""); // quotes only group — never part of the needle
                if (!tok.isEmpty()) terms.add(new Term(kind, tok, neg));
            }
            // Groups left with no terms are dropped. A query of just "|" therefore matches
            // everything.
            if (!terms.isEmpty()) groups.add(terms);
        }
        return new Query(groups);
    }

    /** Space split that respects double quotes ("netherite hoe" stays one token). */
    private static List<String> tokens(String s) {
        List<String> out = new ArrayList<>();
        StringBuilder cur = new StringBuilder();
        boolean quoted = false;
        for (char c : s.toCharArray()) {
            if (c == '"') {
                // An unclosed quote makes the rest of the string one token.
                quoted = !quoted;
                cur.append(c);
            } else if (c == ' ' && !quoted) {
                if (cur.length() > 0) out.add(cur.toString());
                cur.setLength(0);
            } else {
                cur.append(c);
            }
        }
        if (cur.length() > 0) out.add(cur.toString());
        return out;
    }

    private static boolean test(Term term, Target t) {
        String q = term.text();
        return switch (term.kind()) {
            case '@' -> t.namespace().contains(q) || t.modName().contains(q);
            // Tooltips are cached per item, so the first stack seen decides the text for every
            // stack of that item.
            case '#' -> tooltip(t.stack()).contains(q);
            case '&' -> t.id().contains(q);
            case '$' -> tags(t.stack().getItem()).contains(q);
            // The query is lowercase, so name and id only match in their lowercase parts.
            default -> t.name().contains(q) || t.id().contains(q);
        };
    }

    /** The item's full tooltip as one lowercased blob. */
    private static String tooltip(ItemStack stack) {
        return TOOLTIPS.computeIfAbsent(stack.getItem(), i -> {
            try {
                StringBuilder b = new StringBuilder();
                for (net.minecraft.network.chat.Component c
                        : net.minecraft.client.gui.screens.Screen.getTooltipFromItem(
                                net.minecraft.client.Minecraft.getInstance(), stack)) {
                    b.append(c.getString()).append('\n');
                }
                return b.toString().toLowerCase(Locale.ROOT);
            } catch (Throwable t) {
                // An empty string is cached on failure, so this item's tooltip is not rebuilt
                // until clearCache.
                return "";
            }
        });
    }

    private static String tags(Item item) {
        return TAGS.computeIfAbsent(item, i -> {
            StringBuilder b = new StringBuilder();
            try {
                BuiltInRegistries.ITEM.wrapAsHolder(i).tags().forEach(tag -> b.append(tag.location()).append(' '));
            } catch (Throwable ignored) {}
            return b.toString().toLowerCase(Locale.ROOT);
        });
    }

    /** Drop the derived caches. */
    public static void clearCache() {
        TOOLTIPS.clear();
        TAGS.clear();
    }

    /** An id query ({@code &namespace:path}) for the given item. */
    public static String forItem(ItemStack stack) {
        return "&" + BuiltInRegistries.ITEM.getKey(stack.getItem());
    }

    // ----- the handoff slot ----------------------------------------------------------------

    private static String pending;

    /** Leave a search for the shop screen that opens next. */
    public static void setPending(String search) {
        pending = search;
    }

    /** Returns the pending search and clears it, so it is used only once. */
    public static String takePending() {
        // Returns null when nothing is pending.
        String p = pending;
        pending = null;
        return p;
    }
}
