/*
 * Collects the task methods of the TaskComponent beans once and makes each a live request handler.
 * configureTasks asks the context for the annotated beans and looks at each bean's real class
 * behind any proxy. For every method carrying Task, it registers a GET/POST mapping at the task's
 * path in the shared RequestMappingHandlerMapping and records the class name in
 * TaskConstant.TASK_BEANS. The synchronized method and the registered flag make repeated calls,
 * even concurrent ones, register nothing twice.
 */
package com.cyrelix.task.scheduler;

import com.cyrelix.task.annotation.Task;
import com.cyrelix.task.annotation.TaskComponent;
import com.cyrelix.task.constant.TaskConstant;

import java.lang.reflect.Method;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ReflectionUtils;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Registers the {@link Task} methods of the {@link TaskComponent} beans as request handlers at
 * their paths (GET and POST), so the task server can run them, and lists the beans' classes in
 * {@link TaskConstant#TASK_BEANS}.
 */
@Component
public class ScheduledTaskRegisterHandler {

    private static final Logger log = LoggerFactory.getLogger(ScheduledTaskRegisterHandler.class);

    @Autowired
    private ApplicationContext applicationContext;

    @Autowired
    @Qualifier("requestMappingHandlerMapping")
    private RequestMappingHandlerMapping handlerMapping;

    /**
     * Read and written only inside the synchronized configureTasks, so no other guard is needed.
     */
    private boolean registered = false;

    /**
     * Registers the tasks; later calls do nothing.
     */
    public synchronized void configureTasks() {
        if (registered) {
            return;
        }
        registered = true;
        Map<String, Object> beans = applicationContext.getBeansWithAnnotation(TaskComponent.class);
        for (Object bean : beans.values()) {
            // For a proxied bean, bean.getClass() is the proxy class; the target class is where
            // the Task annotations are declared.
            Class<?> targetClass = AopUtils.getTargetClass(bean);
            // Includes methods inherited from superclasses, with an overridden method listed once,
            // so a task declared in a base class is registered too.
            for (Method method : ReflectionUtils.getUniqueDeclaredMethods(targetClass)) {
                // findAnnotation also looks at the methods this one overrides or implements, so an
                // annotation on an interface or superclass method counts.
                Task task = AnnotationUtils.findAnnotation(method, Task.class);
                if (task == null) {
                    continue;
                }
                // The handler is invoked on the bean itself, which may be a proxy, so the method
                // must be one the proxy class can invoke; for an interface-based proxy that is the
                // interface method.
                Method invocable = AopUtils.selectInvocableMethod(method, bean.getClass());
                // The handler mapping's own builder configuration makes the task path match the
                // same way as the paths of annotated controllers.
                RequestMappingInfo info = RequestMappingInfo.paths(task.value())
                        .methods(RequestMethod.GET, RequestMethod.POST)
                        .options(handlerMapping.getBuilderConfiguration())
                        .build();
                // Spring rejects a mapping that is already registered, so two tasks with the same
                // path stop registration at the second one.
                handlerMapping.registerMapping(info, bean, invocable);
                // A set, so a bean with several tasks is listed once.
                TaskConstant.TASK_BEANS.add(targetClass.getName());
                log.info("registered task {} ({}) -> {}.{}", task.value(), task.name(), targetClass.getName(), method.getName());
            }
        }
    }
}
