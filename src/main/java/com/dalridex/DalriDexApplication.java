/*
 * Starts the Spring application and turns on @Async support, which lets book embedding run off the
 * request thread.
 */
package com.dalridex;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.scheduling.annotation.EnableAsync;

@SpringBootApplication
@EnableAsync
public class DalriDexApplication {

    public static void main(String[] args) {
        SpringApplication.run(DalriDexApplication.class, args);
    }
}
