/*
 * Declares a Feign client whose calls go to the named remote service, with Ribbon picking the
 * instance. Each method becomes one HTTP request. login posts the user and reads a boolean body.
 * requestToken and refreshToken call the token endpoint with a fixed grant type in the path, and
 * forward the caller's Authorization header as client credentials.
 */
package com.dortedex.load.balancer.api.client;

import com.dortedex.load.balancer.api.dto.User;
import com.fasterxml.jackson.databind.node.ObjectNode;

import org.springframework.cloud.netflix.ribbon.RibbonClient;
import org.springframework.cloud.openfeign.FeignClient;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestParam;

@FeignClient(name = "engage-pro-proxy")
@RibbonClient(name = "engage-pro-proxy")
public interface LoginProxy {
	@PostMapping("/login/crm")
	boolean login(@RequestBody(required = true) User user);

	/**
	 * The username and password are sent as query parameters, not in the body.
	 */
	@PostMapping("/oauth/token?grant_type=password")
	ResponseEntity<?> requestToken(@RequestParam String username, @RequestParam String password, @RequestHeader(name = "Authorization") String clientDetails);

	@PostMapping("/oauth/token?grant_type=refresh_token&password=engage")
	ResponseEntity<?> refreshToken(@RequestParam(name = "refresh_token") String refreshToken, @RequestHeader(name = "Authorization") String clientDetails);

	/**
	 * Returns a service's API documentation as a raw JSON tree, keyed by the service id in the
	 * path.
	 */
	@GetMapping("/api-docs/{serviceId}")
	ObjectNode getDocs(@PathVariable String serviceId);
}
