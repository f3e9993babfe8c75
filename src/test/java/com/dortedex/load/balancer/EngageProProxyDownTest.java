/*
 * Checks the gateway's error answers when its engage-pro-proxy address points at a port with
 * nothing listening. A free port is taken and released before the context starts. Then the login
 * endpoint and a proxied path are called, and their status and first error title are checked with
 * the shared assertError helper.
 */
package com.dortedex.load.balancer;

import static com.dortedex.load.balancer.LoginApiTest.assertError;

import java.net.ServerSocket;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The gateway with nothing listening where engage-pro-proxy should be.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class EngageProProxyDownTest {

	@Autowired
	TestRestTemplate rest;

	@DynamicPropertySource
	static void closedPort(DynamicPropertyRegistry registry) throws Exception {
		// ServerSocket(0) gets a free port chosen by the OS, and the try block closes it at once,
		// so the registered address refuses connections.
		try (ServerSocket socket = new ServerSocket(0)) {
			registry.add("engage-pro-proxy.ribbon.listOfServers", () -> "localhost:" + socket.getLocalPort());
		}
	}

	@Test
	void loginAndForwardAnswerWithErrorsWhenEngageProProxyIsNotRunning() {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		headers.set("Authorization", LoginApiTest.CLIENT);
		assertError(rest.postForEntity("/api/login", new HttpEntity<>("{\"username\":\"alice\",\"password\":\"pw\"}", headers), String.class),
				503, "Service Retry Error!");
		// A proxied path fails differently from login: the Zuul forwarding error comes back as 400
		// rather than 503.
		assertError(rest.getForEntity("/engage-pro-proxy/crm/users", String.class), 400, "Error forwarding request!");
	}
}
