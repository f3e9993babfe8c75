package com.dortedex.load.balancer.api.dto;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

import lombok.Data;

/**
 * The OAuth token answer of engage-pro-proxy that a login returns.
 */
@Data
public class LoginSuccess {
	@JsonProperty("access_token")
	private String accessToken;
	@JsonProperty("token_type")
	private String tokenType;
	@JsonProperty("refresh_token")
	private String refreshToken;
	@JsonProperty("expires_in")
	private long expiresIn;
	private String scope;
	private List<String> authorities;
}
