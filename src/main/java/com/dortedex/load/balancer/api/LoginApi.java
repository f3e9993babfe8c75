/*
 * Exposes login and token-refresh endpoints that pass each call through LoginProxy to a remote
 * service. Login first asks the proxy to check the credentials and only then requests an OAuth
 * token. When the token response is OK, the first authority in its body decides whether the
 * username is stored as the last admin or the last super admin. ZuulRequestInterceptor reads those
 * static fields and forwards them as headers on proxied requests. A failed credential check
 * becomes a 401 ClientException, which GlobalExceptionHandler turns into the response.
 */
package com.dortedex.load.balancer.api;

import com.dortedex.load.balancer.api.client.LoginProxy;
import com.dortedex.load.balancer.api.dto.LoginSuccess;
import com.dortedex.load.balancer.api.dto.User;
import com.dortedex.load.balancer.exception.ClientException;
import com.dortedex.load.balancer.util.Errors;
import com.dortedex.load.balancer.util.Role;

import io.swagger.annotations.Api;
import io.swagger.annotations.ApiOperation;

import java.io.IOException;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestHeader;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping(value = "/api/login")
@Api(tags = "Engage-Pro Login Api")
public class LoginApi {

	private static final Logger log = LoggerFactory.getLogger(LoginApi.class);


	@Autowired
	private LoginProxy webProxy;

	/**
	 * Shared by all requests and threads, and volatile so the Zuul filter sees the latest write.
	 * It stays null until a matching login happens, and each later login of that role overwrites
	 * it.
	 */
	public static volatile String lastLoggedInAdmin;
	public static volatile String lastLoggedInSuperAdmin;

	@PostMapping(produces = MediaType.APPLICATION_JSON_VALUE)
	@ApiOperation(value = "Login", response = LoginSuccess.class)
	public ResponseEntity<?> login(@RequestBody(required = true) User user, @RequestHeader(required = true, name = "Authorization") String clientDetails)
			throws ClientException, IOException {
		// The token request is made only when the credential check returns true; false skips to
		// the 401 error below.
		if (webProxy.login(user)) {
			ResponseEntity<?> requestToken = webProxy.requestToken(user.getUsername(), user.getPassword(), clientDetails);
			// Only an OK response is inspected. Any other status from the proxy is returned
			// unchanged, and neither static field is touched.
			if (requestToken.getStatusCode() == HttpStatus.OK) {
				// The body arrives as an untyped Map and is wrapped so its authorities array can
				// be read. Only index 0 is used: if it equals Role.ADMIN, lastLoggedInAdmin
				// becomes this username; any other value leaves both fields as they were.
				JSONObject response = new JSONObject((Map) requestToken.getBody());
				JSONArray authorities = response.getJSONArray("authorities");
				String userRole = authorities.getString(0);
				// Remember the last logged in admin / super admin by role
				switch (userRole) {
					case Role.ADMIN:
						LoginApi.lastLoggedInAdmin = user.getUsername();
						break;
					case Role.SUPER_ADMIN:
						LoginApi.lastLoggedInSuperAdmin = user.getUsername();
						break;
				}
			}
			return requestToken;
		}
		// Reached only when the proxy reports the credentials as invalid.
		Errors errors = new Errors();
		errors.addError(Errors.Error.builder().title("Invalid_grant").detail("Bad credentials.").build());
		throw new ClientException(HttpStatus.UNAUTHORIZED, errors);
	}

	@GetMapping(path = "refresh-token", produces = MediaType.APPLICATION_JSON_VALUE)
	@ApiOperation(value = "Refresh Token", response = LoginSuccess.class)
	public ResponseEntity<?> refreshToken(@RequestParam(name = "refresh_token", required = true) String refreshToken,
										  @RequestHeader(required = true, name = "Authorization") String clientDetails) {
		// Pure pass-through; errors raised by the Feign call are mapped by GlobalExceptionHandler.
		return webProxy.refreshToken(refreshToken,clientDetails);
	}
}
