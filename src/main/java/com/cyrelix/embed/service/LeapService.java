/*
 * Posts a command map as JSON to this same application's portal servlet and returns the parsed
 * reply. The body is chosen from the map: a "$transactions" value is wrapped in an ExecuteBatch
 * command, a "$noTransactions" value is sent by itself, and otherwise the whole map is sent. When
 * a servlet request is bound to the thread, its headers are forwarded, and the caller's header map
 * is applied on top. A JSON object or array reply is returned as a Map or a List of Maps; any
 * other outcome ends in an exception.
 */
package com.cyrelix.embed.service;

import com.cyrelix.nea.core.control.web.WebUtils;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.http.HttpEntity;
import org.springframework.http.HttpHeaders;
import org.springframework.http.MediaType;
import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;
import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

@Service
public class LeapService {
    private static final Logger logger = LoggerFactory.getLogger(LeapService.class);

    @Value("${server.port}")
    private int serverPort;

    @Autowired
    private RestTemplate restTemplate;

    @Autowired
    private ObjectMapper objectMapper;

    private String getPortalCmdUrl() {
        return "http://localhost:" +
                serverPort +
                WebUtils.getServletContext().getContextPath() +
                "/servlets/binserv/Do";
    }

    public Object portalCmd(Map<String,Object> param, Map<String, String> header) {
        try {
            // A serialization failure here only loses the log line, and the request still
            // proceeds.
            logger.debug("portal cmd："+objectMapper.writeValueAsString(param));
        } catch (JsonProcessingException e) {
            logger.warn("Fail to read as json", e);
        }
        // p stays null when param is null or cannot be serialized, and the request is then posted
        // without a body.
        String p = null;
        if (param != null) {
            try {
                Object v = param.get("$transactions");
                Object v2 = param.get("$noTransactions");
                // "$transactions" wins over "$noTransactions" when both are present. For example,
                // {"$transactions":[t1]} becomes
                // {"parsejson":"y","command":"ExecuteBatch","transactions":[t1]}, and every other
                // key in param is dropped.
                if (v != null) {//has transaction
                    final Map<String, Object> newparam = new HashMap<>();
                    newparam.put("parsejson", "y");
                    newparam.put("command", "ExecuteBatch");
                    newparam.put("transactions", v);
                    p = objectMapper.writeValueAsString(newparam);
                } else if (v2 != null) { //use no transactions
                    p = objectMapper.writeValueAsString(v2);
                } else {
                    p = objectMapper.writeValueAsString(param);
                }
            } catch (JsonProcessingException e) {
                logger.warn("Fail to read as json", e);
            }
        }


        HttpHeaders headers = new HttpHeaders();
        headers.setContentType(MediaType.APPLICATION_JSON);

        // 获取请求头信息
        ServletRequestAttributes attributes = null;
        HttpServletRequest httpServletRequest = null;
        RequestAttributes requestAttributes = RequestContextHolder.getRequestAttributes();
        // With no request bound to the thread, only the caller's headers are sent.
        if(requestAttributes!=null){
            attributes= (ServletRequestAttributes) RequestContextHolder.currentRequestAttributes();
            httpServletRequest = attributes.getRequest();

            Enumeration<?> headerNames = httpServletRequest.getHeaderNames();
            while (headerNames.hasMoreElements()) {
                String key = (String) headerNames.nextElement();
                // These two headers are skipped because the body is re-serialized here and its
                // type is fixed to JSON above.
                if (HttpHeaders.CONTENT_LENGTH.equalsIgnoreCase(key) || HttpHeaders.CONTENT_TYPE.equalsIgnoreCase(key)) {
                    continue;
                }
                String value = httpServletRequest.getHeader(key);
                headers.add(key, value);
            }
        }

        // set() replaces any value copied from the incoming request, so the caller's header map
        // wins on a name clash.
        header.keySet().stream().forEach(k -> {
            headers.set(k, header.get(k));
        });

        HttpEntity<String> request = new HttpEntity<>(p, headers);
        String result = null;
        try {
            // A transport or HTTP error is logged and leaves result null, which ends in the
            // IllegalStateException below.
            result = restTemplate.postForObject(getPortalCmdUrl(), request, String.class);
        } catch (Exception e) {
            logger.error("请求"+getPortalCmdUrl()+"失败："+e.getMessage(),e);
        }
        Object resp = null;
        if (result != null) {
            try {
                // A body shaped as neither an object nor an array is logged and leaves resp null.
                if (result.startsWith("{") && result.endsWith("}")) {
                    resp = objectMapper.readValue(result, Map.class);
                    Integer code = (Integer) ((Map)resp).get("code");
                    // A non-zero code is only logged, and the reply is still returned to the
                    // caller.
                    if (code!=0) {
                        logger.error("portal result error: "+result);
                    }
                } else if (result.startsWith("[") && result.endsWith("]")) {
                    JavaType javaType = objectMapper.getTypeFactory().constructParametricType(List.class, Map.class);
                    resp = objectMapper.readValue(result, javaType);
                    List<Map<String,Object>> resps = (List<Map<String,Object>>)resp;
                    // The whole array is logged once, at the first element whose code is non-zero.
                    for (Map<String,Object> map : resps) {
                        Integer code = (Integer) map.get("code");
                        if (code!=0) {
                            logger.error("portal result error: "+result);
                            break;
                        }
                    }
                } else {
                    logger.error("请求失败："+getPortalCmdUrl() +"，result:\n" + result);
                }
            } catch (Exception e) {
                logger.error("请求转换失败："+ result);
                // Parse and cast failures are rethrown unchecked, with the original exception as
                // the cause.
                throw new RuntimeException(e.getMessage(), e);
            }
        }
        if (resp == null) {
            throw new IllegalStateException("Fail to get result from portal request: null response");
        }
        return resp;
    }

}
