/*
 * Two demo endpoints that exercise Regiment: /hello sends an entry with the given name through the
 * injected RegimentService, and /parse reports a failed parse through the static Regiment facade
 * before answering.
 */
package tech.valvivia.example;

import java.util.Map;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

import tech.valvivia.service.Regiment;
import tech.valvivia.service.RegimentService;

@RestController
public class ExampleController {

    private final RegimentService regimentService;

    public ExampleController(RegimentService regimentService) {
        this.regimentService = regimentService;
    }

    @GetMapping("/hello")
    public String hello(@RequestParam(defaultValue = "world") String name) {
        regimentService.logInfo("Said hello", Map.of("name", name));
        return "Hello " + name;
    }

    @GetMapping("/parse")
    public String parse(@RequestParam String number) {
        try {
            return "Parsed " + Integer.parseInt(number);
        } catch (NumberFormatException e) {
            // No injected service is needed here because RegimentMvcConfigurer's constructor
            // already set up the static facade; such entries go out at level 40 with the stack
            // trace.
            Regiment.logException(e);
            return "Not a number: " + number;
        }
    }
}
