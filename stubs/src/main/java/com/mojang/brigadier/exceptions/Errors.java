// Stand-in for Brigadier: the built-in parse and dispatch errors.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.LiteralMessage;

public final class Errors {
    private Errors() { }

    private static SimpleCommandExceptionType simple(String text) {
        return new SimpleCommandExceptionType(new LiteralMessage(text));
    }

    private static DynamicCommandExceptionType dynamic(String format) {
        return new DynamicCommandExceptionType(a -> new LiteralMessage(String.format(format, a)));
    }

    private static Dynamic2CommandExceptionType dynamic2(String format) {
        return new Dynamic2CommandExceptionType((a, b) -> new LiteralMessage(String.format(format, a, b)));
    }

    public static final SimpleCommandExceptionType EXPECTED_INT = simple("Expected integer");
    public static final DynamicCommandExceptionType INVALID_INT = dynamic("Invalid integer '%s'");
    public static final SimpleCommandExceptionType EXPECTED_LONG = simple("Expected long");
    public static final DynamicCommandExceptionType INVALID_LONG = dynamic("Invalid long '%s'");
    public static final SimpleCommandExceptionType EXPECTED_DOUBLE = simple("Expected double");
    public static final DynamicCommandExceptionType INVALID_DOUBLE = dynamic("Invalid double '%s'");
    public static final SimpleCommandExceptionType EXPECTED_START_OF_QUOTE = simple("Expected quote to start a string");
    public static final SimpleCommandExceptionType EXPECTED_END_OF_QUOTE = simple("Unclosed quoted string");
    public static final DynamicCommandExceptionType INVALID_ESCAPE = dynamic("Invalid escape sequence '%s' in quoted string");
    /**
     * The int, long and double range checks all share this pair, worded with Value; Brigadier has
     * a separate pair for each number type, worded like Integer must not be less than.
     */
    public static final Dynamic2CommandExceptionType TOO_SMALL = dynamic2("Value must not be less than %2$s, found %1$s");
    public static final Dynamic2CommandExceptionType TOO_BIG = dynamic2("Value must not be more than %2$s, found %1$s");
    /**
     * Brigadier's own text for this error is Unknown command.
     */
    public static final SimpleCommandExceptionType UNKNOWN_COMMAND = simple("Unknown or incomplete command");
    public static final SimpleCommandExceptionType UNKNOWN_ARGUMENT = simple("Incorrect argument for command");
    public static final SimpleCommandExceptionType EXPECTED_SEPARATOR = simple("Expected whitespace to end one argument, but found trailing data");
    public static final DynamicCommandExceptionType EXPECTED_LITERAL = dynamic("Expected literal %s");
}
