package com.cyrelix.task.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.core.annotation.AliasFor;
import org.springframework.stereotype.Component;
import org.springframework.web.bind.annotation.ResponseBody;

/**
 * Marks a Spring bean holding {@link Task} methods. What a task method returns is written as the
 * response body of the request that ran it.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Component
@ResponseBody
public @interface TaskComponent {

    /**
     * The bean name, passed on to Component, so a task bean can be named as any other component
     * is.
     */
    @AliasFor(annotation = Component.class)
    String value() default "";
}
