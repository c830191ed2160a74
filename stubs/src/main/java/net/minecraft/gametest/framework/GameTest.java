// Stand-in for Minecraft: net.minecraft.gametest.framework.GameTest, marks a game test method.
package net.minecraft.gametest.framework;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface GameTest {
    /** The structure the test runs in. */
    String template() default "";

    int timeoutTicks() default 100;

    String batch() default "defaultBatch";

    boolean required() default true;
}
