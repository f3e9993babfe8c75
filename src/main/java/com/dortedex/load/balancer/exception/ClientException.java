/*
 * Unchecked exception that carries the HTTP status and the Errors body to send back.
 * GlobalExceptionHandler returns both as they are, and its dedicated handler wins over the generic
 * RuntimeException handler.
 */
package com.dortedex.load.balancer.exception;

import com.dortedex.load.balancer.util.Errors;

import org.springframework.http.HttpStatus;

public class ClientException extends RuntimeException {

    private HttpStatus httpCode;
    private Errors errors;

    public ClientException(HttpStatus httpCode, Errors errors) {
        this.httpCode = httpCode;
        this.errors = errors;
    }

    public void setHttpCode(final HttpStatus httpCode) {
        this.httpCode = httpCode;
    }

    public void setErrors(final Errors errors) {
        this.errors = errors;
    }

    public HttpStatus getHttpCode() {
        return httpCode;
    }

    public Errors getErrors() {
        return errors;
    }
}
