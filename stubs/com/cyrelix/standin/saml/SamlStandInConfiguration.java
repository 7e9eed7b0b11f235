// Stand-in wiring: the SAML service-provider chain of /saml/SSO (see SamlSsoStandInFilter), on with
// standin.saml.enabled=true; the identity provider's entity id is standin.saml.idp-entity-id.
package com.cyrelix.standin.saml;

import javax.servlet.Filter;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.servlet.FilterRegistrationBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "standin.saml", name = "enabled", havingValue = "true")
public class SamlStandInConfiguration {

    @Bean
    public FilterRegistrationBean<Filter> samlSsoStandInFilterRegistrationBean(
            @Value("${standin.saml.idp-entity-id:http://127.0.0.1/saml/idp}") String idpEntityId) {
        FilterRegistrationBean<Filter> filterRegistrationBean = new FilterRegistrationBean<>();
        filterRegistrationBean.setFilter(new SamlSsoStandInFilter(idpEntityId));
        filterRegistrationBean.addUrlPatterns("/saml/SSO");
        filterRegistrationBean.setName(SamlSsoStandInFilter.class.getSimpleName());
        filterRegistrationBean.setOrder(9);
        return filterRegistrationBean;
    }
}
