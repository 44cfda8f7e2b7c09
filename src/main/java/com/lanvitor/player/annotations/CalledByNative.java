/*
 * Marks methods called from native code. The mark is kept in class files but is not visible
 * through reflection at runtime.
 */
package com.lanvitor.player.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Annotation indicating a method that is called by native code.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.CLASS)
public @interface CalledByNative {
	/**
	 * Optional text on the mark, empty when not given.
	 */
	String value() default "";
}
