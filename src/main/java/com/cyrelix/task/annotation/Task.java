package com.cyrelix.task.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a method of a {@link TaskComponent} bean as a task. The task is run by a request to its
 * path ({@link #value()}), registered by
 * {@link com.cyrelix.task.scheduler.ScheduledTaskRegisterHandler#configureTasks()}.
 */
@Target(ElementType.METHOD)
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface Task {

    /**
     * @return request path of the task, such as "/pwd/expire"
     */
    String value();

    /**
     * @return description of the task
     */
    String name() default "";
}
