/*
 * Starts the Spring Boot send service with Dubbo and Nacos configuration enabled.
 */
package com;

import com.alibaba.dubbo.spring.boot.annotation.EnableDubboConfiguration;
import com.alibaba.nacos.spring.context.annotation.config.EnableNacosConfig;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.ComponentScan;

@SpringBootApplication
@EnableDubboConfiguration  
@EnableNacosConfig
@ComponentScan({"com.hxcore","com.bradadex"})
public class SendServiceApplication {
	public static void main(String[] args) {
		SpringApplication.run(SendServiceApplication.class, args);

    }

}
