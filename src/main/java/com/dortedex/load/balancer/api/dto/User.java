/*
 * Username and password pair, with accessors, equals and toString generated by Lombok.
 */
package com.dortedex.load.balancer.api.dto;

import lombok.Data;

@Data
public class User {
	private String username;
	private String password;
}
