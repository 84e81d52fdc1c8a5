/*
 * Starts the LAN AI node as a Spring Boot app, unless the keys subcommand is given.
 */
package dev.ralvonex.lan.ai;

import dev.ralvonex.lan.ai.security.ApiKeyCli;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.context.properties.ConfigurationPropertiesScan;

@SpringBootApplication
@ConfigurationPropertiesScan
public class LanAiNodeApplication {
    public static void main(String[] args) {
        // A first argument of keys runs the key CLI and exits with its return code, so Spring
        // never starts.
        if (args.length > 0 && "keys".equals(args[0])) {
            System.exit(ApiKeyCli.run(args, System.out));
        }
        SpringApplication.run(LanAiNodeApplication.class, args);
    }
}
