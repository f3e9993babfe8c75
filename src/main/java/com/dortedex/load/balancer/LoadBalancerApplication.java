/*
 * Starts the Spring Boot gateway with Feign clients, the Zuul reverse proxy and Swagger 2 docs
 * switched on, so one process serves its own endpoints and forwards others.
 */
package com.dortedex.load.balancer;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.cloud.netflix.zuul.EnableZuulProxy;
import org.springframework.cloud.openfeign.EnableFeignClients;

import springfox.documentation.swagger2.annotations.EnableSwagger2;

@SpringBootApplication
@EnableFeignClients
@EnableZuulProxy
@EnableSwagger2
public class LoadBalancerApplication {

	public static void main(String[] args) {
		SpringApplication.run(LoadBalancerApplication.class, args);
	}
}
