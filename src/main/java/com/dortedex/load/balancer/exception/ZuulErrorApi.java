package com.dortedex.load.balancer.exception;

import javax.servlet.http.HttpServletRequest;

import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * Zuul's SendErrorFilter forwards a failed forward here (error.path); rethrowing it hands it to GlobalExceptionHandler.
 */
@RestController
public class ZuulErrorApi {

	@RequestMapping("${error.path}")
	public void forwardError(HttpServletRequest request) throws Throwable {
		throw (Throwable) request.getAttribute("javax.servlet.error.exception");
	}
}
