// Stand-in for Brigadier: com.mojang.brigadier.arguments.DoubleArgumentType.
package com.mojang.brigadier.arguments;

public class DoubleArgumentType {
}
