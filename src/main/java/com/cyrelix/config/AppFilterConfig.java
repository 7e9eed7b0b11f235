package com.cyrelix.config;

import cn.lannolin.ucenter.service.UCenterBaseService;
import cn.lannolin.ucenter.service.UCenterExtensionService;

import com.cyrelix.nea.core.control.web.filter.AppCorsFilter;
import com.cyrelix.nea.core.control.web.filter.CustomerHttpSessionFilter;
import com.cyrelix.ucenter.filter.UCenterServerFilter;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class AppFilterConfig {
    /**
     * Field-injected before any bean method runs, so the filter built in
     * uCenterServerFilterRegistrationBean receives non-null services.
     */
    @Autowired
    private UCenterBaseService uCenterBaseService;
    @Autowired
    private UCenterExtensionService uCenterExtensionService;
    @Bean
    public FilterRegistrationBean<Filter> corsFilterRegistrationBean() {
        return assemblyFilter("/*",new AppCorsFilter(),10);
    }
    @Bean
    public FilterRegistrationBean<Filter> uCenterServerFilterRegistrationBean() {
        return assemblyFilter("/*",new UCenterServerFilter(uCenterBaseService,uCenterExtensionService),11);
    }
    @Bean
    public FilterRegistrationBean<Filter> customerHttpSessionFilterRegistrationBean() {
        return assemblyFilter("/*",new CustomerHttpSessionFilter(),12);
    }
    /**
     * Each filter is registered under its simple class name, so two filters of the same class
     * would collide on name. Async support is enabled so these filters can sit in front of async
     * servlets.
     */
    private FilterRegistrationBean<Filter> assemblyFilter(String patterns, Filter filter,int order){
        FilterRegistrationBean<Filter> filterRegistrationBean = new FilterRegistrationBean<>();
        filterRegistrationBean.setFilter(filter);
        filterRegistrationBean.addUrlPatterns(patterns);
        filterRegistrationBean.setAsyncSupported(true);
        filterRegistrationBean.setName(filter.getClass().getSimpleName());
        filterRegistrationBean.setOrder(order);
        return filterRegistrationBean;
    }
}
