// Stand-in for Minecraft: com.mojang.logging.LogUtils.
package com.mojang.logging;

public class LogUtils {
}
