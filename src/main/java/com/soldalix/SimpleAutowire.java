package com.soldalix;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a fragment field that is filled from the argument of the same key
 * (see cn.soldalix.groups.utils.ArgumentInjector#autowire).
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.FIELD)
public @interface SimpleAutowire {
    /** the argument key */
    String value();
}
