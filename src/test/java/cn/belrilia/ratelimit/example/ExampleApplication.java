/*
 * A minimal Spring Boot web application with two GET endpoints that return fixed text: /hello
 * falls under the default limit, and /free is exempted by the annotation.
 */
package cn.belrilia.ratelimit.example;

import cn.belrilia.framework.limit.annotaion.RequestLimit;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RestController;

/**
 * 示例应用：加载本 starter 的 Spring Boot Web 应用
 */
@SpringBootApplication
@RestController
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }

    @GetMapping("/hello")
    public String hello() {
        return "hello";
    }

    /**
     * This is the method-level form of the exemption; the test covers the class-level form
     * separately.
     */
    @RequestLimit
    @GetMapping("/free")
    public String free() {
        return "free";
    }
}
