package com.lanvino.common.uiframework.annotations;

import com.lanvino.common.controller.settings.ESetting;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view field that {@link AnnotationParser#parseViews} fills from the root view and, when
 * {@link #col()} is set, recolors with the given color settings. Integer.MAX_VALUE means "unset".
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface Inject {
	/** view id, used without recoloring */
	int value() default Integer.MAX_VALUE;
	/** view id, recolored when col() is true */
	int id() default Integer.MAX_VALUE;
	/** recolor the view */
	boolean col() default true;
	/** resource name of the view id, used when no id is given */
	String name() default "";
	ESetting back() default ESetting.ColorBrandDefault;
	ESetting fore() default ESetting.ColorBrandDefault;
	int tag() default 0;
	boolean inv() default false;
	boolean fade() default false;
	boolean thin() default false;
}
