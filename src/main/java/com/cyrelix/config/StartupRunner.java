/*
 * Once the Spring context is ready, Spring Boot calls run, which initialises the startup engine,
 * loads message resources and registers scheduled tasks, in that order. Order 2 places it after
 * runners with lower order values. An exception from any step skips the later steps and
 * propagates, which Spring Boot treats as a startup failure.
 */
package com.cyrelix.config;

import com.cyrelix.nea.core.control.StartupEngine;
import com.cyrelix.task.scheduler.ScheduledTaskRegisterHandler;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.CommandLineRunner;
import org.springframework.core.annotation.Order;
import org.springframework.stereotype.Component;

/**
 * 应用启动后在执行
 */
@Component
@Order(value = 2)
public class StartupRunner implements CommandLineRunner {
	private final static Logger log = LoggerFactory.getLogger(StartupRunner.class);

	@Autowired
	private StartupEngine startupEngine;

	@Autowired
	private LoadMessageResources loadMessageResources;

	@Autowired
	private ScheduledTaskRegisterHandler scheduledTaskRegisterHandler;

	@Override
	public void run(String... args) throws Exception {

		log.info("begin StartupEngine...");
		// 启动后执行的事件
		startupEngine.init();
		// 国际化
		loadMessageResources.init();
		// 注册定时任务
		scheduledTaskRegisterHandler.configureTasks();
		log.info("end StartupEngine...");
	}

}
