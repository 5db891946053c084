/*
 * Spring Boot application that prints the database host, port and greeting properties while its
 * bean is built, then reads the same names from the process environment after start-up returns.
 */
package cloud.torranor.example;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExampleApplication {

	/**
	 * GREETING falls back to (not set), but the two my_db placeholders have no default, so
	 * start-up fails if they cannot be resolved.
	 */
	public ExampleApplication(@Value("${my_db.hostname}") String hostname,
			@Value("${my_db.port}") String port,
			@Value("${GREETING:(not set)}") String greeting) {
		System.out.println("During start-up: my_db.hostname = " + hostname
				+ ", my_db.port = " + port + ", GREETING = " + greeting);
	}

	public static void main(String[] args) {
		SpringApplication.run(ExampleApplication.class, args);
		System.out.println("After start-up: my_db.hostname = "
				+ System.getenv("my_db.hostname") + ", my_db.port = "
				+ System.getenv("my_db.port"));
	}
}
