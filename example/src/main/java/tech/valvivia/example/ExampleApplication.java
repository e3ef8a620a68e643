/*
 * Starts a Spring Boot application with @EnableRegiment, so the Regiment logging setup comes up
 * alongside the example endpoints.
 */
package tech.valvivia.example;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

import tech.valvivia.configurations.EnableRegiment;

@SpringBootApplication
@EnableRegiment
public class ExampleApplication {

    public static void main(String[] args) {
        SpringApplication.run(ExampleApplication.class, args);
    }
}
