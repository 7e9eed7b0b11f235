// Stand-in wiring: points the RestTemplate calls of WechatServiceImpl to https://api.weixin.qq.com at the
// WeChat API stand-in (standin.wechat.api-url, e.g. http://127.0.0.1:18091); the code's calls stay as they are.
package com.cyrelix.standin.wechat;

import java.io.IOException;
import java.net.URI;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.autoconfigure.condition.ConditionalOnProperty;
import org.springframework.boot.web.client.RestTemplateCustomizer;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.http.HttpRequest;
import org.springframework.http.client.support.HttpRequestWrapper;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * With standin.wechat.api-url set, requests of RestTemplates built by RestTemplateBuilder to host
 * api.weixin.qq.com go to that url instead; with standin.wechat.start=true the stand-in is started
 * in this program on the url's port.
 */
@Configuration(proxyBeanMethods = false)
@ConditionalOnProperty(prefix = "standin.wechat", name = "api-url")
public class WechatApiStandInConfiguration {

    static final String WECHAT_HOST = "api.weixin.qq.com";

    @Bean
    public RestTemplateCustomizer wechatApiStandInCustomizer(@Value("${standin.wechat.api-url}") String apiUrl) {
        URI target = URI.create(apiUrl);
        return restTemplate -> restTemplate.getInterceptors().add((request, body, execution) -> {
            if (!WECHAT_HOST.equalsIgnoreCase(request.getURI().getHost())) {
                return execution.execute(request, body);
            }
            URI uri = UriComponentsBuilder.fromUri(request.getURI()).scheme(target.getScheme()).host(target.getHost())
                    .port(target.getPort()).build(true).toUri();
            HttpRequest redirected = new HttpRequestWrapper(request) {
                @Override
                public URI getURI() {
                    return uri;
                }
            };
            return execution.execute(redirected, body);
        });
    }

    @Bean(destroyMethod = "stop")
    @ConditionalOnProperty(prefix = "standin.wechat", name = "start", havingValue = "true")
    public WechatApiStandIn wechatApiStandIn(@Value("${standin.wechat.api-url}") String apiUrl) throws IOException {
        WechatApiStandIn wechatApiStandIn = new WechatApiStandIn();
        wechatApiStandIn.start(URI.create(apiUrl).getPort());
        return wechatApiStandIn;
    }
}
