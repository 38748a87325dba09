/*
 * Holds the UUID string of the action a public, single-argument handler method answers; the
 * controller parses it when it scans the method.
 */
package com.zensavan.utilities.single;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Kept at runtime so it can be read through reflection, and allowed on methods only.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target({ElementType.METHOD})
public @interface FragmentCallback
{
    String value();
}
