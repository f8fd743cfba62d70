/*
 * Spring Boot command-line program that feeds each argument through the retrying resiliency system
 * and prints the outcome. It registers an event listener first, so circuit state events appear in
 * the output. Each argument then runs once with immediate retries, and the program prints the
 * result, the error and whether the system is still open for business.
 */
package com.torvoto.resiliency.example;

import com.torvoto.resiliency.core.Output;
import com.torvoto.resiliency.core.RetryModesEnum;
import com.torvoto.resiliency.core.RockSteadySystem;

import org.springframework.boot.CommandLineRunner;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;

@SpringBootApplication
public class RockSteadyExample {

    public static void main(String[] args) {
        SpringApplication.run(RockSteadyExample.class, args);
    }

    @Bean
    CommandLineRunner run(RockSteadySystem system) {
        return args -> {
            system.addEventListener(event -> System.out.println("event: " + event));
            for (String arg : args) {
                Output<String> output = system.executeWithRetries(() -> {
                    // The argument "fail" throws every time, so its output carries the error and
                    // no result. Enough such arguments can also trip the circuit, which shows up
                    // in openForBusiness.
                    if (arg.equals("fail")) {
                        throw new RuntimeException("backend failed for " + arg);
                    }
                    return arg;
                }, null, RetryModesEnum.IMMEDIATE);
                // openForBusiness is read after the call, so it reflects any circuit change that
                // this call caused.
                System.out.println(arg + ": result=" + output.result + " error=" + output.error
                        + " openForBusiness=" + system.isOpenForBusiness());
            }
        };
    }
}
