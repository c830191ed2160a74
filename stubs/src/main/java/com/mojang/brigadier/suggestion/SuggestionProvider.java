// Stand-in for Brigadier: com.mojang.brigadier.suggestion.SuggestionProvider.
package com.mojang.brigadier.suggestion;

public class SuggestionProvider<T> {
}
