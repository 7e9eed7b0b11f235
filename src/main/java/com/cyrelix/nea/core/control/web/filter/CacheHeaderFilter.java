/*
 * Passes every request unchanged to the next element of the chain; its init and destroy hooks do
 * nothing.
 */
package com.cyrelix.nea.core.control.web.filter;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;

public class CacheHeaderFilter implements Filter {

    public void init(FilterConfig pConfig) throws ServletException {
    }

    private void loadConfiguration(FilterConfig pConfig) {
    }

    public void destroy() {
    }

    public void doFilter(ServletRequest pRequest, ServletResponse pResponse,
                         FilterChain pChain) throws IOException, ServletException {

        pChain.doFilter(pRequest,pResponse);

    }


}
