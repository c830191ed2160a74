// Stand-in for Brigadier: com.mojang.brigadier.exceptions.SimpleCommandExceptionType.
package com.mojang.brigadier.exceptions;

public class SimpleCommandExceptionType {
}
