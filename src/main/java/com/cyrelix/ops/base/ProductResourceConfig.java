/*
 * Registers a Spring bean named pdtResourcePool: a thread pool whose threads are named
 * pdt-resource-thread-0, pdt-resource-thread-1 and so on.
 */
package com.cyrelix.ops.base;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ProductResourceConfig {

    /**
     * 产品资源处理线程池
     * @return 线程池
     */
    @Bean(value="pdtResourcePool")
    public ExecutorService buildPdtResourceThreadPool() {
        ThreadFactory namedThreadFactory = new ThreadFactoryBuilder().setNameFormat(
            "pdt-resource-thread-%d").build();
        // Extra threads beyond the 16 core threads are only created when the queue refuses a task.
        // This LinkedBlockingQueue has no capacity bound, so tasks wait in it instead, and
        // AbortPolicy rejects tasks only after shutdown.
        ExecutorService pdtResourcePool = new ThreadPoolExecutor(16,
          40, 0L, TimeUnit.MILLISECONDS,
          new LinkedBlockingQueue<>(), namedThreadFactory, new ThreadPoolExecutor.AbortPolicy());
        return pdtResourcePool;
    }
}
