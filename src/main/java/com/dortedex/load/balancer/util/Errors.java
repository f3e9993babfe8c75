/*
 * Builds the error answer body by appending entries, each made with the Lombok builder, to one
 * list that starts empty and serializes as an empty array until addError is called.
 */
package com.dortedex.load.balancer.util;

import java.util.ArrayList;
import java.util.List;

import lombok.Builder;
import lombok.Getter;

/**
 * JSON body of every error answer: {"errors":[{"title":"...","detail":"..."}]}.
 */
@Getter
public class Errors {

	private final List<Error> errors = new ArrayList<>();

	public void addError(Error error) {
		errors.add(error);
	}

	@Getter
	@Builder
	public static class Error {
		private String title;
		private String detail;
	}
}
