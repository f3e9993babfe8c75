/*
 * Turns exceptions thrown by controllers into JSON Errors bodies, each with one entry and a status
 * code. Spring picks the handler whose declared type is closest to the thrown exception. This is
 * why RetryableException reaches its own handler rather than the FeignException one, and why the
 * RuntimeException and Exception handlers act only as fallbacks. Most handlers log the exception
 * before building the body.
 */
package com.dortedex.load.balancer.exception;

import com.dortedex.load.balancer.util.Errors;
import com.netflix.zuul.exception.ZuulException;

import feign.FeignException;
import feign.RetryableException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageNotReadableException;
import org.springframework.web.HttpRequestMethodNotSupportedException;
import org.springframework.web.bind.ServletRequestBindingException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.bind.annotation.RestControllerAdvice;

@RestControllerAdvice
public class GlobalExceptionHandler {

	private static final Logger log = LoggerFactory.getLogger(GlobalExceptionHandler.class);

	@ExceptionHandler(ClientException.class)
	@ResponseBody
	public ResponseEntity<Errors> handleSecurityException(ClientException clientException) {
		log.error("Client exception: ", clientException);
		// The status and body both come from the thrown exception, so the code that throws it
		// controls the response entirely.
		return new ResponseEntity(clientException.getErrors(), clientException.getHttpCode());
	}

	/**
	 * This is the Netflix load-balancer exception type, fully qualified because it shares a simple
	 * name with this package's ClientException.
	 */
	@ExceptionHandler(com.netflix.client.ClientException.class)
	@ResponseBody
	@ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
	public Errors clientException(com.netflix.client.ClientException clientException) {
		log.error("Eureka client exception: ", clientException);
		Errors errors = new Errors();
		errors.addError(Errors.Error.builder().title("Service Unavailable!").detail("Requested service seems not working, please try after some time.").build());
		return errors;
	}

	@ExceptionHandler(RetryableException.class)
	@ResponseBody
	@ResponseStatus(HttpStatus.SERVICE_UNAVAILABLE)
	public Errors serviceRetryException(Exception exception) {
		log.error("Service retrying exception: ", exception);
		Errors errors = new Errors();
		errors.addError(Errors.Error.builder().title("Service Retry Error!").detail("Requested service seems not working, please try after some time.").build());
		return errors;
	}

	@ExceptionHandler(FeignException.class)
	@ResponseBody
	public ResponseEntity<Errors> feignException(FeignException feignException) {
		log.error("feign client exception: ", feignException);
		Errors errors = new Errors();
		// Message checks run before status checks, so a 400 whose message contains "invalid_token"
		// still yields 401 "Invalid token!". A JDBC message overrides any status and yields 503.
		if (feignException.getMessage().contains("JDBC Connection")) {
			errors.addError(
					Errors.Error.builder().title("Service Unavailable!").detail("Requested service seems not working, please try after some time.").build());
			return new ResponseEntity(errors, HttpStatus.SERVICE_UNAVAILABLE);
		} else if (feignException.getMessage().contains("invalid_token")) {
			errors.addError(Errors.Error.builder().title("Invalid token!").detail("Token provided is invalid.").build());
			return new ResponseEntity(errors, HttpStatus.UNAUTHORIZED);
		} else if (feignException.status() == 400) {
			errors.addError(Errors.Error.builder().title("Invalid_grant").detail("Username or Password is invalid, Please try again.").build());
			return new ResponseEntity(errors, HttpStatus.BAD_REQUEST);
		} else if (feignException.status() == 401) {
			errors.addError(Errors.Error.builder().title("Unauthorized").detail("Full authentication is required to access this resource.").build());
			return new ResponseEntity(errors, HttpStatus.UNAUTHORIZED);
		}
		// Every other status, such as 404 or 500, falls through to a 503 "Service Error!".
		errors.addError(Errors.Error.builder().title("Service Error!").detail("Connection error.").build());
		return new ResponseEntity(errors, HttpStatus.SERVICE_UNAVAILABLE);
	}

	/**
	 * Covers missing required headers or parameters, such as the Authorization header on login.
	 * The framework message is echoed as the detail.
	 */
	@ExceptionHandler(ServletRequestBindingException.class)
	@ResponseBody
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public Errors handleMissingServletRequestParameter(ServletRequestBindingException ex) {
		Errors errors = new Errors();
		errors.addError(Errors.Error.builder().title("Required Parameter/Header Not present").detail(ex.getMessage()).build());
		return errors;
	}

	@ExceptionHandler(HttpRequestMethodNotSupportedException.class)
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public Errors handleRequestMethodNotSupportedException(HttpRequestMethodNotSupportedException ex) {
		log.error("HttpRequestMethodNotSupportedException: {}", ex.getMessage());
		Errors errors = new Errors();
		errors.addError(Errors.Error.builder().title("Bad Request").detail(ex.getMessage()).build());
		return errors;
	}

	@ExceptionHandler(HttpMessageNotReadableException.class)
	@ResponseBody
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public Errors handleMissingRequestBody(HttpMessageNotReadableException ex) {
		// The parser message is not echoed, so every unreadable body gets the same fixed detail.
		Errors errors = new Errors();
		errors.addError(Errors.Error.builder().title("Request Body Missing").detail("Request body is invalid!").build());
		return errors;
	}

	@ExceptionHandler(ZuulException.class)
	@ResponseBody
	@ResponseStatus(HttpStatus.BAD_REQUEST)
	public Errors handleZuulException(ZuulException ex) {
		// The status is fixed at 400, whatever the status carried by the Zuul exception.
		log.error("Zuul forwarding exception: ", ex);
		Errors errors = new Errors();
		errors.addError(
				Errors.Error.builder().title("Error forwarding request!").detail("Requested forward seems not working, please try after some time.").build());
		return errors;
	}

	@ExceptionHandler(RuntimeException.class)
	@ResponseBody
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public Errors runtimeException(RuntimeException ex) {
		log.error(ex.getMessage(), ex);
		Errors errors = new Errors();
		// A RuntimeException that wraps the Netflix client exception keeps status 500 but gets the
		// service-unavailable wording.
		if (ex.getCause() instanceof com.netflix.client.ClientException)
			errors.addError(Errors.Error.builder().title("Service Unavailable!").detail("Requested service seems not working, please try after some time.").build());
		else
			errors.addError(Errors.Error.builder().title("Invalid Attempt!").detail("Something Went Wrong.").build());
		return errors;
	}

	/**
	 * Catches checked exceptions that reach this point, for example an IOException from login.
	 */
	@ExceptionHandler(Exception.class)
	@ResponseBody
	@ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
	public Errors unexpectedException(Exception ex) {
		log.error(ex.getMessage(), ex);
		log.error("Unexpected error occurred!");
		Errors errors = new Errors();
		errors.addError(Errors.Error.builder().title("Internal Error").detail("Something Went Wrong.").build());
		return errors;
	}
}
