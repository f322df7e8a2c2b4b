/*
 * Applies one shared Redisson rate limiter to each Spring MVC handler method that has no
 * RequestLimit annotation on itself or its class. On each request it builds a Redis key from a
 * fixed prefix plus the configured suffix. It configures the limiter only if that key is absent,
 * then takes one permit. The key does not vary by caller or endpoint, and RateType.OVERALL is
 * used, so all matching requests share one quota.
 */
package cn.belrilia.ratelimit.interprecetor;

import cn.hutool.core.util.ObjectUtil;
import cn.belrilia.framework.limit.annotaion.RequestLimit;
import cn.belrilia.ratelimit.config.RateLimitProperties;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.lang.reflect.Method;
import java.util.concurrent.TimeUnit;

import org.redisson.api.RBucket;
import org.redisson.api.RRateLimiter;
import org.redisson.api.RateIntervalUnit;
import org.redisson.api.RateType;
import org.redisson.api.RedissonClient;
import org.springframework.web.method.HandlerMethod;
import org.springframework.web.servlet.HandlerInterceptor;

public class RateLimitInterceptor implements HandlerInterceptor {

    private RedissonClient redissonClient;
    private RateLimitProperties rateLimitProperties;


    public RateLimitInterceptor(RedissonClient redissonClient, RateLimitProperties rateLimitProperties) {

        this.redissonClient = redissonClient;
        this.rateLimitProperties = rateLimitProperties;
    }

    @Override
    public boolean preHandle(HttpServletRequest request, HttpServletResponse response, Object handler) throws Exception {

        // Handlers that are not controller methods, such as static resource handlers, pass through
        // without taking a permit.
        if (!(handler instanceof HandlerMethod handlerMethod)) {
            return true;
        }

        Method method = handlerMethod.getMethod();

        // 读取方法上的 RequestLimit 注解
        RequestLimit methodAnnotation = method.getAnnotation(RequestLimit.class);

        // 读取类上的 RequestLimit 注解
        RequestLimit classAnnotation = method.getDeclaringClass().getAnnotation(RequestLimit.class);

        // 带有 RequestLimit 注解的接口不走默认限流
        if (ObjectUtil.isNotNull(methodAnnotation) || ObjectUtil.isNotNull(classAnnotation)){
            return true;
        }

        // These settings are unboxed to int, so each must be non-null.
        int rate = rateLimitProperties.getDefaultRate();
        int rateInterval = rateLimitProperties.getDefaultRateInterval();
        int expireTime = rateLimitProperties.getDefaultExpireTime();
        String message = rateLimitProperties.getDefaultMessage();

        // 生成限流key
        String key = "rate-limit:"+rateLimitProperties.getKey();

        // The bucket uses the same key as the limiter, so its existence check tells whether the
        // limiter state is already stored.
        RRateLimiter rateLimiter = redissonClient.getRateLimiter(key);
        RBucket<Object> bucket = redissonClient.getBucket(key);

        // With the defaults, the limiter allows 10 permits per 1 second for all matching requests
        // combined.
        if (!bucket.isExists()) {
            // 设置限流速率
            rateLimiter.trySetRate(RateType.OVERALL, rate, rateInterval, RateIntervalUnit.SECONDS);

            // 设置过期时间
            if (expireTime > 0) {
                // The expiry covers the whole limiter key. After 86400 s by default it disappears,
                // and the next request sets it up again from the current properties.
                rateLimiter.expire(expireTime, TimeUnit.SECONDS);
            }
        }
        // 尝试获取令牌
        if (!rateLimiter.tryAcquire()) {
            // tryAcquire does not wait, so a request over the quota fails at once with the
            // configured message.
            throw new RuntimeException(message);
        }

        return true;
    }

    private String generateDefaultKey(HttpServletRequest request, Method method) {
        String ip = request.getRemoteAddr();
        String className = method.getDeclaringClass().getName();
        String methodName = method.getName();
        StringBuilder params = new StringBuilder();
        for (Class<?> paramType : method.getParameterTypes()) {
            params.append(paramType.getSimpleName()).append(",");
        }
        return String.format("rate_limit:%s:%s.%s(%s)", ip, className, methodName, params.length() > 0 ? params.substring(0, params.length() - 1) : "");
    }
}
