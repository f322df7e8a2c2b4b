/*
 * Registers the rate-limiting interceptor in servlet web applications when Redisson is on the
 * classpath. It runs after Redisson's auto-configuration so that a RedissonClient bean is
 * available for injection. The interceptor is built from that client and the bound properties. A
 * second bean then adds the interceptor to Spring MVC's interceptor registry.
 */
package cn.belrilia.ratelimit.config;

import cn.belrilia.ratelimit.interprecetor.RateLimitInterceptor;

import org.redisson.api.RedissonClient;
import org.redisson.spring.starter.RedissonAutoConfiguration;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.boot.autoconfigure.condition.ConditionalOnWebApplication;
import org.springframework.boot.context.properties.EnableConfigurationProperties;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@ConditionalOnWebApplication
@EnableConfigurationProperties(RateLimitProperties.class)
@ConditionalOnClass(RedissonClient.class)
@AutoConfigureAfter(RedissonAutoConfiguration.class)
public class RateLimitAutoConfiguration {

    /**
     * Because of ConditionalOnMissingBean, an application-defined RateLimitInterceptor replaces
     * this one, and the registration below then uses that bean instead.
     */
    @Bean
    @ConditionalOnMissingBean
    public RateLimitInterceptor rateLimitInterceptor(RedissonClient redissonClient, RateLimitProperties rateLimitProperties) {
        return new RateLimitInterceptor(redissonClient, rateLimitProperties);
    }

    @Bean
    public WebMvcConfigurer rateLimitWebMvcConfigurer(RateLimitInterceptor rateLimitInterceptor) {
        return new WebMvcConfigurer() {
            @Override
            public void addInterceptors(InterceptorRegistry registry) {
                // No path patterns are given, so the interceptor runs before handlers on all
                // request paths.
                registry.addInterceptor(rateLimitInterceptor);
            }
        };
    }

}
