/*
 * Binds settings under the rate.limit prefix that the interceptor reads on each request: a key
 * suffix, permits per interval, the interval and expiry in seconds, and the rejection message.
 */
package cn.belrilia.ratelimit.config;

import lombok.Data;

import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.stereotype.Component;

@Component
@Data
@ConfigurationProperties(prefix = "rate.limit")
public class RateLimitProperties {

    private String key="";
    private Integer defaultRate = 10;
    private Integer defaultRateInterval = 1;
    private Integer defaultExpireTime = 60 * 60 * 24;
    private String defaultMessage = "请求限制";
}
