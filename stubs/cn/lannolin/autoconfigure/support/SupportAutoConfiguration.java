// Replaces the maker's auto-configuration of cn.lannolin.autoconfigure.support, which makes the
// SmsSupport and MailSupport beans; written from the callers (UCenterConfigurationServiceImpl autowires both).
package cn.lannolin.autoconfigure.support;

import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

/**
 * The SMS and mail support beans.
 */
@Configuration(proxyBeanMethods = false)
public class SupportAutoConfiguration {

    @Bean
    @ConditionalOnMissingBean
    public SmsSupport smsSupport() {
        return new SmsSupport();
    }

    @Bean
    @ConditionalOnMissingBean
    public MailSupport mailSupport() {
        return new MailSupport();
    }
}
