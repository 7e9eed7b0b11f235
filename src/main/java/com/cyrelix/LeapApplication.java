package com.cyrelix;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.web.servlet.ServletComponentScan;

/**
 * 启动类
 */
@SpringBootApplication
@ServletComponentScan
public class LeapApplication {

	public static void main(String[] args) {
		SpringApplication.run(LeapApplication.class, args);
	}
}
