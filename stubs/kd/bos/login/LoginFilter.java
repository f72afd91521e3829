/*
 * Stand-in for the platform's login filter: 401 without a known access_token.
 */
package kd.bos.login;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import kd.bos.context.RequestContext;
import kd.bos.openapi.common.util.ApiDataUtil;

public class LoginFilter implements Filter {

    // Jetty 9.4's Servlet 3.1 Filter has no default init and destroy
    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void destroy() {
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
        HttpServletRequest req = (HttpServletRequest) request;
        if ("OPTIONS".equals(req.getMethod()) || ApiDataUtil.getApiUrl(req).startsWith("/oauth2/")) {
            chain.doFilter(request, response);
            return;
        }
        RequestContext context = TokenService.getContext(req.getHeader("access_token"));
        if (context == null) {
            ((HttpServletResponse) response).sendError(HttpServletResponse.SC_UNAUTHORIZED, "Unknown access_token");
            return;
        }
        RequestContext.set(context);
        try {
            chain.doFilter(request, response);
        } finally {
            RequestContext.set(null);
        }
    }
}
