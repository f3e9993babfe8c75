/*
 * Runs the whole gateway against a MockWebServer standing in for engage-pro-proxy, queuing canned
 * answers and reading back what the gateway sent. Answers and recorded requests are both taken in
 * FIFO order. Each test must therefore enqueue exactly the answers its calls will use and drain
 * every request with received(); otherwise a later call gets a stale answer or a later check reads
 * an old request. The mock server and LoginApi's static state are shared by all tests in the
 * class.
 */
package com.dortedex.load.balancer;

import static org.assertj.core.api.Assertions.assertThat;

import com.dortedex.load.balancer.api.LoginApi;
import com.dortedex.load.balancer.api.client.LoginProxy;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.HttpMethod;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.test.annotation.DirtiesContext;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

/**
 * The whole gateway against a fake engage-pro-proxy that the real Feign client and Zuul talk HTTP to.
 */
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT)
@DirtiesContext
class LoginApiTest {

	/**
	 * Static so that the static DynamicPropertySource method can read its port before the Spring
	 * context starts.
	 */
	static final MockWebServer engageProProxy = new MockWebServer();
	/**
	 * Client credentials header sent on login and refresh calls; the login test checks that it
	 * reaches the token request unchanged.
	 */
	static final String CLIENT = "Basic ZW5nYWdlLWNsaWVudDplbmdhZ2Utc2VjcmV0";

	@Autowired
	TestRestTemplate rest;

	@Autowired
	LoginProxy loginProxy;

	@DynamicPropertySource
	static void engageProProxyServer(DynamicPropertyRegistry registry) {
		// Points Ribbon's server list for engage-pro-proxy at the mock, so both the Feign client
		// and the Zuul route reach it.
		registry.add("engage-pro-proxy.ribbon.listOfServers", () -> "localhost:" + engageProProxy.getPort());
	}

	@AfterAll
	static void stop() throws Exception {
		engageProProxy.shutdown();
	}

	static void answer(int status, String json) {
		engageProProxy.enqueue(new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json").setBody(json));
	}

	static String token(String role) {
		// For example, token("E_ADMIN") gives access_token "a-E_ADMIN" and authorities
		// ["E_ADMIN"]; the refresh token is always "r-1".
		return "{\"access_token\":\"a-" + role + "\",\"refresh_token\":\"r-1\",\"token_type\":\"bearer\",\"authorities\":[\"" + role + "\"]}";
	}

	static RecordedRequest received() throws InterruptedException {
		// Returns null after 5 seconds without a request, so a missing upstream call surfaces as a
		// NullPointerException in the caller.
		return engageProProxy.takeRequest(5, TimeUnit.SECONDS);
	}

	ResponseEntity<String> call(HttpMethod method, String path, String body, String authorization) {
		HttpHeaders headers = new HttpHeaders();
		headers.setContentType(MediaType.APPLICATION_JSON);
		// A null authorization leaves the header off, which the tests use for the missing-header
		// and no-admin-header cases.
		if (authorization != null)
			headers.set("Authorization", authorization);
		return rest.exchange(path, method, new HttpEntity<>(body, headers), String.class);
	}

	ResponseEntity<String> login(String username, String role) {
		// A login makes two upstream calls in order: the user check, answered with true, then the
		// token request, answered with the token body.
		answer(200, "true");
		answer(200, token(role));
		return call(HttpMethod.POST, "/api/login", "{\"username\":\"" + username + "\",\"password\":\"pw\"}", CLIENT);
	}

	static void assertError(ResponseEntity<String> response, int status, String title) {
		assertThat(response.getStatusCodeValue()).isEqualTo(status);
		// Only the title of the first entry in the errors array is checked.
		assertThat(new JSONObject(response.getBody()).getJSONArray("errors").getJSONObject(0).getString("title")).isEqualTo(title);
	}

	@Test
	void loginChecksTheUserThenReturnsItsTokenAndRemembersTheAdmin() throws Exception {
		ResponseEntity<String> response = login("alice", "E_ADMIN");

		assertThat(response.getStatusCodeValue()).isEqualTo(200);
		assertThat(new JSONObject(response.getBody()).getString("access_token")).isEqualTo("a-E_ADMIN");
		// lastLoggedInAdmin is static on LoginApi, so its value outlives a single request.
		assertThat(LoginApi.lastLoggedInAdmin).isEqualTo("alice");
		// The /login/crm check must arrive first, then /oauth/token with the credentials as query
		// parameters and the client header passed through.
		RecordedRequest check = received();
		assertThat(check.getPath()).isEqualTo("/login/crm");
		assertThat(new JSONObject(check.getBody().readUtf8()).getString("username")).isEqualTo("alice");
		RecordedRequest tokenRequest = received();
		assertThat(tokenRequest.getPath()).startsWith("/oauth/token?grant_type=password").contains("username=alice", "password=pw");
		assertThat(tokenRequest.getHeader("Authorization")).isEqualTo(CLIENT);
	}

	@Test
	void refreshTokenReturnsTheNewTokenAndAnUnknownOneIsAnInvalidToken() throws Exception {
		answer(200, token("E_USER"));
		ResponseEntity<String> response = call(HttpMethod.GET, "/api/login/refresh-token?refresh_token=r-1", null, CLIENT);
		assertThat(response.getStatusCodeValue()).isEqualTo(200);
		assertThat(new JSONObject(response.getBody()).getString("access_token")).isEqualTo("a-E_USER");
		assertThat(received().getPath()).startsWith("/oauth/token?grant_type=refresh_token").contains("refresh_token=r-1");

		// An upstream 401 on refresh must become a 401 whose error title is "Invalid token!".
		answer(401, "{\"error\":\"invalid_token\"}");
		assertError(call(HttpMethod.GET, "/api/login/refresh-token?refresh_token=unknown", null, CLIENT), 401, "Invalid token!");
		// Drains the refresh request so it cannot be read by a later test.
		received();
	}

	@Test
	void loginErrorsAnswerWithErrors() throws Exception {
		// A false user check ends the login before any token request, so only one request is
		// drained.
		answer(200, "false");
		ResponseEntity<String> badPassword = call(HttpMethod.POST, "/api/login", "{\"username\":\"alice\",\"password\":\"bad\"}", CLIENT);
		assertThat(badPassword.getStatusCodeValue()).isEqualTo(401);
		assertThat(badPassword.getBody()).isEqualTo("{\"errors\":[{\"title\":\"Invalid_grant\",\"detail\":\"Bad credentials.\"}]}");
		received();

		answer(200, "true");
		// The user check passes, but the token endpoint rejects the client credentials; that makes
		// two upstream requests, hence the two received() calls.
		answer(401, "{\"error\":\"unauthorized\"}");
		assertError(call(HttpMethod.POST, "/api/login", "{\"username\":\"alice\",\"password\":\"pw\"}", "Basic d3Jvbmc="), 401, "Unauthorized");
		received();
		received();

		// These three calls fail inside the gateway before any upstream call, so nothing is
		// enqueued or drained.
		assertError(call(HttpMethod.POST, "/api/login", "{\"username\":\"alice\",\"password\":\"pw\"}", null), 400, "Required Parameter/Header Not present");
		assertError(call(HttpMethod.POST, "/api/login", null, CLIENT), 400, "Request Body Missing");
		assertError(call(HttpMethod.PUT, "/api/login", "{}", CLIENT), 400, "Bad Request");
	}

	@Test
	void forwardedRequestsCarryAuthorizationAndTheLastLoggedInAdmins() throws Exception {
		login("alice", "E_ADMIN");
		login("bob", "E_SUPER_ADMIN");
		// Two logins at two upstream requests each leave four requests to drain.
		for (int i = 0; i < 4; i++)
			received();

		answer(200, "{}");
		// Zuul strips the /engage-pro-proxy prefix and forwards /crm/users together with the
		// caller's Authorization header.
		assertThat(call(HttpMethod.GET, "/engage-pro-proxy/crm/users", null, "Bearer a-1").getStatusCodeValue()).isEqualTo(200);
		RecordedRequest forwarded = received();
		assertThat(forwarded.getPath()).isEqualTo("/crm/users");
		assertThat(forwarded.getHeader("Authorization")).isEqualTo("Bearer a-1");
		// alice logged in with E_ADMIN and bob with E_SUPER_ADMIN, so each fills a different
		// header.
		assertThat(forwarded.getHeader("Last_Login_Admin")).isEqualTo("alice");
		assertThat(forwarded.getHeader("Last_Login_Super_Admin")).isEqualTo("bob");

		answer(200, "{}");
		// Without an Authorization header the admin header is left off, even though alice is still
		// remembered.
		call(HttpMethod.GET, "/engage-pro-proxy/crm/users", null, null);
		assertThat(received().getHeader("Last_Login_Admin")).isNull();
	}

	@Test
	void apiDocsDescribeTheLoginApi() {
		// Reads the Swagger 2 description that springfox generates for the gateway's own
		// endpoints.
		JSONObject docs = new JSONObject(rest.getForObject("/v2/api-docs", String.class));
		JSONObject login = docs.getJSONObject("paths").getJSONObject("/api/login").getJSONObject("post");
		JSONObject refresh = docs.getJSONObject("paths").getJSONObject("/api/login/refresh-token").getJSONObject("get");
		assertThat(login.getString("summary") + ", " + refresh.getString("summary")).isEqualTo("Login, Refresh Token");
		assertThat(login.getJSONArray("tags").toList()).isEqualTo(refresh.getJSONArray("tags").toList()).containsExactly("Engage-Pro Login Api");
		assertThat(docs.getJSONObject("definitions").getJSONObject("LoginSuccess").getJSONObject("properties").keySet())
				.contains("access_token", "token_type", "refresh_token", "expires_in", "scope", "authorities");
	}

	@Test
	void getDocsAsksEngageProProxyForTheServiceDescription() throws Exception {
		answer(200, "{\"swagger\":\"2.0\",\"info\":{\"title\":\"some-service\"}}");
		// Calls the Feign client directly rather than through the gateway, then checks that it
		// requested /api-docs/ followed by the service name.
		assertThat(loginProxy.getDocs("some-service").get("info").get("title").asText()).isEqualTo("some-service");
		assertThat(received().getPath()).isEqualTo("/api-docs/some-service");
	}
}
