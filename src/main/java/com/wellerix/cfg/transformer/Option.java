/*
 * A field annotation, kept at runtime, that gives a transformer option's key and whether the
 * option is mandatory.
 */
package com.wellerix.cfg.transformer;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.FIELD})
@Retention(RetentionPolicy.RUNTIME)
public @interface Option {
  String name();

  boolean mandatory() default false;
}
