/*
 * Writes the bank-history lines of a StatementPayload to a CSV file under the game directory and
 * tells the player in chat where it went. save returns quietly when there is no player and prints
 * a grey notice when the payload holds no lines. Otherwise it builds a header row plus one row per
 * line (local time, change, balance, quoted description), writes them as UTF-8 and posts a
 * clickable file name. plain and csv shape the amount and text cells, and an IOException is logged
 * and reported in red rather than thrown.
 */
package net.torletra.client;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.ClickEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.HoverEvent;
import net.torletra.TorleTra;
import net.torletra.network.payload.StatementPayload;
import net.torletra.util.Money;

/**
 * Exports the bank-history log to a CSV file in {@code torletra/statements}
 * (Excel / Sheets friendly: real columns, locale-safe plain-number amounts) and prints a
 * clickable file link in chat.
 */
public final class Statement {
    /**
     * Static-only helper, so it cannot be instantiated.
     */
    private Statement() {
    }

    /**
     * Formats the Date cell of each row.
     */
    private static final DateTimeFormatter WHEN = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
    /**
     * File-name stamp that uses dashes and an underscore instead of colons and a space, so the
     * result is a usable file name on common file systems.
     */
    private static final DateTimeFormatter FILE = DateTimeFormatter.ofPattern("yyyy-MM-dd_HH-mm-ss");

    static void save(StatementPayload p) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.player == null) {
            return;
        }
        if (p.lines().isEmpty()) {
            mc.player.displayClientMessage(
                    Component.translatable("torletra.statement.empty").withStyle(ChatFormatting.GRAY), false);
            return;
        }

        // The same system zone is used for every row time and for the file-name stamp, so both
        // read as local time.
        ZoneId zone = ZoneId.systemDefault();
        List<String> rows = new ArrayList<>();
        // The header names four columns, and each data row below must supply exactly four
        // comma-separated cells in this order.
        rows.add("Date,Change,Balance,What");
        for (StatementPayload.Line l : p.lines()) {
            // The line time is taken as epoch milliseconds and shown in the local zone.
            rows.add(WHEN.format(Instant.ofEpochMilli(l.time()).atZone(zone)) + ","
                    + plain(l.change()) + "," + plain(l.balance()) + "," + csv(l.what()));
        }

        try {
            Path dir = mc.gameDirectory.toPath().resolve("torletra").resolve("statements");
            Files.createDirectories(dir);
            // The name carries the save time to the second, so saves made in different seconds
            // land in separate files.
            Path file = dir.resolve("statement-" + FILE.format(Instant.now().atZone(zone)) + ".csv");
            Files.write(file, rows, StandardCharsets.UTF_8);

            // The link opens the file by its absolute path when clicked, and hovering shows the
            // translated "open" hint.
            Component link = Component.literal(file.getFileName().toString())
                    .withStyle(s -> s.withColor(ChatFormatting.AQUA).withUnderlined(true)
                            .withClickEvent(new ClickEvent(ClickEvent.Action.OPEN_FILE,
                                    file.toAbsolutePath().toString()))
                            .withHoverEvent(new HoverEvent(HoverEvent.Action.SHOW_TEXT,
                                    Component.translatable("torletra.statement.open"))));
            mc.player.displayClientMessage(
                    Component.translatable("torletra.statement.saved", p.lines().size(), link)
                            .withStyle(ChatFormatting.GREEN), false);
        } catch (IOException e) {
            // Only the exception text is logged; the chat message shows its message to the player.
            TorleTra.LOGGER.warn("Quest Bridge: couldn't save the statement: {}", e.toString());
            mc.player.displayClientMessage(
                    Component.translatable("torletra.statement.failed", e.getMessage())
                            .withStyle(ChatFormatting.RED), false);
        }
    }

    /** Plain numeric amount ("1456.70") — no $ / thousands separators, so Excel keeps it a number. */
    private static String plain(long cents) {
        // Takes the Money.format text of the cents value and strips every "$" and "," from it.
        return Money.format(cents).replace("$", "").replace(",", "");
    }

    /** RFC-4180 quoting plus the formula-injection guard (leading {@code = + - @} gets a {@code '}). */
    private static String csv(String s) {
        // An empty description becomes an empty, unquoted cell.
        if (s.isEmpty()) {
            return "";
        }
        // Doubles each quote mark, so a quote inside the text stays part of the field.
        String t = s.replace("\"", "\"\"");
        // A leading "=", "+", "-" or "@" gets an apostrophe in front, so "-5 refund" is written as
        // "'-5 refund" and a spreadsheet shows it as text rather than evaluating it.
        if (!t.isEmpty() && "=+-@".indexOf(t.charAt(0)) >= 0) {
            t = "'" + t;
        }
        // Every non-empty cell is wrapped in quotes, so commas or line breaks in the description
        // stay inside one field.
        return "\"" + t + "\"";
    }
}
