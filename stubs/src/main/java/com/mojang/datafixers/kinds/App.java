// Stand-in for DataFixerUpper: com.mojang.datafixers.kinds.App, a value of kind F holding A.
package com.mojang.datafixers.kinds;

public interface App<F, A> {
}
