// Stand-in for DataFixerUpper: com.mojang.serialization.JsonOps.
package com.mojang.serialization;

public class JsonOps {
}
