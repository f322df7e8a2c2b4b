/*
 * Integration tests for the rate-limit interceptor, run against the example application and a live
 * Redisson client. The first test uses up the shared limiter through /hello. It then checks that
 * annotated handlers and plain requests still pass and that the limiter key expires. The second
 * test calls the interceptor directly with expiry turned off. The third checks that an
 * application-supplied interceptor bean wins over the auto-configured one.
 */
package cn.belrilia.ratelimit;

import cn.belrilia.framework.limit.annotaion.RequestLimit;
import cn.belrilia.ratelimit.config.RateLimitAutoConfiguration;
import cn.belrilia.ratelimit.config.RateLimitProperties;
import cn.belrilia.ratelimit.example.ExampleApplication;
import cn.belrilia.ratelimit.interprecetor.RateLimitInterceptor;

import java.util.UUID;

import org.junit.jupiter.api.Test;
import org.redisson.api.RedissonClient;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.autoconfigure.AutoConfigurations;
import org.springframework.boot.test.autoconfigure.web.servlet.AutoConfigureMockMvc;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.context.runner.WebApplicationContextRunner;
import org.springframework.context.annotation.Import;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;
import org.springframework.test.web.servlet.MockMvc;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.method.HandlerMethod;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;
import static org.springframework.test.web.servlet.request.MockMvcRequestBuilders.get;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.content;
import static org.springframework.test.web.servlet.result.MockMvcResultMatchers.status;

/**
 * A random key gives each run a fresh limiter in Redis. A rate of 2 per 600 interval lets exactly
 * two requests through before the third is rejected.
 */
@SpringBootTest(classes = ExampleApplication.class, properties = {"rate.limit.key=${random.uuid}",
        "rate.limit.default-rate=2", "rate.limit.default-rate-interval=600", "rate.limit.default-expire-time=100"})
@AutoConfigureMockMvc
@Import(RateLimitTest.FreeController.class)
class RateLimitTest {

    // The annotation is at class level, so every handler here is exempt. @Import registers the
    // class because scanning starts from the example application's package.
    @RestController
    @RequestLimit
    static class FreeController {
        @GetMapping("/free-class")
        String free() {
            return "free";
        }
    }

    @Autowired
    private MockMvc mockMvc;
    @Autowired
    private RedissonClient redissonClient;
    @Autowired
    private RateLimitProperties rateLimitProperties;

    @Test
    void limitsUnmarkedHandlersOnly() throws Exception {
        mockMvc.perform(get("/hello")).andExpect(content().string("hello"));
        mockMvc.perform(get("/hello")).andExpect(content().string("hello"));
        // The third call goes over the rate of 2, and the rejection surfaces as an exception whose
        // root cause carries the limiter's message.
        assertThatThrownBy(() -> mockMvc.perform(get("/hello"))).rootCause().hasMessage("请求限制");
        // These calls run after the limit is used up, so their success shows the exemption and not
        // spare permits.
        mockMvc.perform(get("/free")).andExpect(content().string("free"));
        mockMvc.perform(get("/free-class")).andExpect(content().string("free"));
        // A request with no controller method behind it gets 404 rather than the limiter's
        // exception.
        mockMvc.perform(get("/missing.txt")).andExpect(status().isNotFound());
        // remainTimeToLive is in milliseconds, so a value from 1 to 100,000 means the limiter key
        // exists and expires within the 100 configured above.
        long ttl = redissonClient.getRateLimiter("rate-limit:" + rateLimitProperties.getKey()).remainTimeToLive();
        assertThat(ttl).isBetween(1L, 100_000L);
    }

    @Test
    void noExpireWhenExpireTimeIsZero() throws Exception {
        RateLimitProperties properties = new RateLimitProperties();
        properties.setKey(UUID.randomUUID().toString());
        // With an expire time of 0 the key should persist, so Redisson reports -1 (no expiry)
        // rather than -2 (no key).
        properties.setDefaultExpireTime(0);
        // Calling preHandle directly with the unannotated hello method keeps these properties
        // apart from the MockMvc context's ones.
        new RateLimitInterceptor(redissonClient, properties).preHandle(new MockHttpServletRequest(),
                new MockHttpServletResponse(), new HandlerMethod(new ExampleApplication(), "hello"));
        var rateLimiter = redissonClient.getRateLimiter("rate-limit:" + properties.getKey());
        assertThat(rateLimiter.remainTimeToLive()).isEqualTo(-1L);
        // Without a TTL, the key would otherwise stay in Redis after the test.
        rateLimiter.delete();
    }

    @Test
    void applicationInterceptorReplacesDefault() {
        // A null Redisson client is enough, because the interceptor is only compared by identity
        // and never invoked.
        RateLimitInterceptor own = new RateLimitInterceptor(null, new RateLimitProperties());
        // The test passes only if the auto-configuration leaves a user-defined
        // RateLimitInterceptor in place.
        new WebApplicationContextRunner()
                .withConfiguration(AutoConfigurations.of(RateLimitAutoConfiguration.class))
                .withBean(RateLimitInterceptor.class, () -> own)
                .run(context -> assertThat(context.getBean(RateLimitInterceptor.class)).isSameAs(own));
    }
}
