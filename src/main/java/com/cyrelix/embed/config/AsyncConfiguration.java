/*
 * Defines the application's named async thread pool and a task decorator that carries the
 * submitting thread's request attributes and MDC logging map onto the worker thread. Pool sizes
 * come from portal.threadpool properties, with defaults. The decorator takes a snapshot of that
 * context when a task is submitted; the wrapped runnable restores it, runs the task, then clears
 * it.
 */
package com.cyrelix.embed.config;

import com.cyrelix.nea.core.util.DebugContextHolder;

import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.ThreadPoolExecutor;

import javax.annotation.Nonnull;

import org.slf4j.MDC;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.core.task.TaskDecorator;
import org.springframework.scheduling.annotation.EnableAsync;
import org.springframework.scheduling.concurrent.ThreadPoolTaskExecutor;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;

/**
 * 异步执行配置
 */
@Configuration
@EnableAsync
public class AsyncConfiguration {

    @Value("${portal.threadpool.corePoolSize:3}")
    private int corePoolSize;

    @Value("${portal.threadpool.maxPoolSize:5}")
    private int maxPoolSize;

    @Value("${portal.threadpool.queueCapacity:500}")
    private int queueCapacity;

    @Value("${portal.threadpool.keepAliveSeconds:60}")
    private int keepAliveSeconds;

    @Bean("leapAsyncExecutor")
    public Executor leapAsyncExecutor() {
        ThreadPoolTaskExecutor executor = new ThreadPoolTaskExecutor();
        executor.setCorePoolSize(corePoolSize);
        executor.setMaxPoolSize(maxPoolSize);
        executor.setQueueCapacity(queueCapacity);
        executor.setKeepAliveSeconds(keepAliveSeconds);
        executor.setThreadNamePrefix("leapAsync-");
        // With the defaults, three threads run tasks, then up to 500 tasks wait in the queue, and
        // only then does the pool grow to five threads; after that, DiscardPolicy drops each new
        // task without throwing, so the caller gets no signal.
        executor.setRejectedExecutionHandler(new ThreadPoolExecutor.DiscardPolicy());
        executor.setTaskDecorator(new ContextCopyingDecorator());
        executor.initialize();
        return executor;
    }

    static class ContextCopyingDecorator implements TaskDecorator {
        @Nonnull
        @Override
        public Runnable decorate(@Nonnull Runnable runnable) {
            // Read on the submitting thread, because decorate runs when the task is handed to the
            // executor, not on the worker.
            RequestAttributes context = RequestContextHolder.getRequestAttributes();
            Map<String, String> contextMap = MDC.getCopyOfContextMap();
            return () -> {
                try {
                    RequestContextHolder.setRequestAttributes(context);
                    if (contextMap != null) {
                        MDC.setContextMap(contextMap);
                    }
                    DebugContextHolder.resetDebugContext();
                    runnable.run();
                } finally {
                    // Cleared in finally, even when the task throws, so the next task on this
                    // reused worker thread does not inherit this request's state.
                    MDC.clear();
                    RequestContextHolder.resetRequestAttributes();
                }
            };
        }
    }
}
