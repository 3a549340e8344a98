/*
 * Method annotation kept at runtime, carrying an optional string value.
 */
package com.zenlerex.baselibrary.rxbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

//解析rxEnmu事件
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface RxSubscribeEnum {
    /**
     * If a method leaves it unset, the value is an empty string.
     */
    public String value() default "";
}
