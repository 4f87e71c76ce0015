package net.velvotix.storebox.annotations.option;

import net.velvotix.storebox.enums.SaveMode;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * How setters persist their changes; an annotation on a method overrides the one on its interface
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.TYPE, ElementType.METHOD})
public @interface SaveOption {

	SaveMode value();
}
