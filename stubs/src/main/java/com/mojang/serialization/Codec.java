// Stand-in for DataFixerUpper: com.mojang.serialization.Codec.
package com.mojang.serialization;

public class Codec<T> {
}
