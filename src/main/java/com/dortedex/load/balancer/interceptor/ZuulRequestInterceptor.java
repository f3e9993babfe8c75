package com.dortedex.load.balancer.interceptor;

import com.dortedex.load.balancer.api.LoginApi;
import com.netflix.zuul.ZuulFilter;
import com.netflix.zuul.context.RequestContext;
import com.netflix.zuul.exception.ZuulException;

import javax.servlet.http.HttpServletRequest;

import org.springframework.stereotype.Component;

/***
 *
 * This class intercepts all requests passing through Gateway and, when an
 * Authorization header is present, forwards it together with the last
 * logged in Admin and Super Admin as zuul request headers.
 */

@Component
public class ZuulRequestInterceptor extends ZuulFilter {

	@Override
	public boolean shouldFilter() {
		return true;
	}

	@Override
	public Object run() throws ZuulException {
		RequestContext context = RequestContext.getCurrentContext();
		HttpServletRequest request = context.getRequest();
		if (request.getHeader("Authorization") != null) {
			String token = request.getHeader("Authorization");
			context.addZuulRequestHeader("Authorization", token);
			context.addZuulRequestHeader("Last_Login_Admin", LoginApi.lastLoggedInAdmin);
			context.addZuulRequestHeader("Last_Login_Super_Admin", LoginApi.lastLoggedInSuperAdmin);
		}
		return null;
	}

	@Override
	public String filterType() {
		return "pre";
	}

	@Override
	public int filterOrder() {
		return 0;
	}
}
