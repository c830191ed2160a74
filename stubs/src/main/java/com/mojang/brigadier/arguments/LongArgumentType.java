// Stand-in for Brigadier: com.mojang.brigadier.arguments.LongArgumentType.
package com.mojang.brigadier.arguments;

public class LongArgumentType {
}
