// Stand-in for DataFixerUpper: com.mojang.serialization.DynamicOps.
package com.mojang.serialization;

public class DynamicOps<T> {
}
