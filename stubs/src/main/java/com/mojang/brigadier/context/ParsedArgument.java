// Stand-in for Brigadier: com.mojang.brigadier.context.ParsedArgument.
package com.mojang.brigadier.context;

public record ParsedArgument<S, T>(StringRange getRange, T getResult) {
}
