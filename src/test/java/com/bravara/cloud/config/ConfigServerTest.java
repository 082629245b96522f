/*
 * Boots the whole application on a random port, with a fixed basic-auth password and a test
 * keystore for encryption, then checks it end to end. TestRestTemplate calls endpoints with and
 * without credentials to show which paths need login. ConsulClient inspects the service catalog
 * and the key-value store, so a reachable Consul agent is required.
 */
package com.bravara.cloud.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.bravara.cloud.config.annotation.ExcludeComponentScan;
import com.ecwid.consul.v1.ConsulClient;
import com.ecwid.consul.v1.QueryParams;

import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.stereotype.Component;
import org.springframework.test.context.ActiveProfiles;

@ActiveProfiles("init-consul-config")
@SpringBootTest(webEnvironment = SpringBootTest.WebEnvironment.RANDOM_PORT, properties = {"spring.security.user.password=pw",
        "encrypt.key-store.location=classpath:/test.jks", "encrypt.key-store.password=secret", "encrypt.key-store.alias=test"})
class ConfigServerTest {
    @Autowired
    private TestRestTemplate rest;
    @Autowired
    private ConsulClient consulClient;
    // Optional lets the context start with no Excluded bean; being empty proves the scan skipped
    // the annotated class below.
    @Autowired
    private Optional<Excluded> excluded;

    @Test
    void registersInConsul() {
        assertTrue(consulClient.getCatalogServices(QueryParams.DEFAULT).getValue().containsKey("configserver"));
    }

    @Test
    void skipsExcludedComponents() {
        assertTrue(excluded.isEmpty());
    }

    @Test
    void seedsConsulWithEachProfile() {
        for (String profile : List.of("dev", "dev-k8s", "test", "prod")) {
            // For profile dev the key read is config/application,dev/data, and its decoded value
            // must be exactly "env: dev" plus a newline.
            assertEquals("env: " + profile + "\n", consulClient.getKVValue("config/application," + profile + "/data").getValue().getDecodedValue());
        }
    }

    @Test
    void servesConfigurationBehindLogin() {
        assertTrue(rest.withBasicAuth("user", "pw").getForObject("/env/dev", String.class).contains("{\"env\":\"dev\"}"));
        // The same request without credentials must be rejected with 401.
        assertEquals(401, rest.getForEntity("/env/dev", String.class).getStatusCodeValue());
    }

    @Test
    void opensHealthAndInfo() {
        assertTrue(rest.getForObject("/actuator/health", String.class).contains("UP"));
        assertTrue(rest.getForObject("/actuator/info", String.class).contains("\"name\":\"config-server\""));
    }

    @Test
    void encryptsOpenlyAndDecryptsBehindLogin() {
        // Sent without credentials, so encryption is expected to be open.
        String cipher = rest.postForObject("/encrypt", "hello", String.class);
        assertEquals("hello", rest.withBasicAuth("user", "pw").postForObject("/decrypt", cipher, String.class));
        // The same cipher posted without login must get 401.
        assertEquals(401, rest.postForEntity("/decrypt", cipher, String.class).getStatusCodeValue());
        // The public key is expected in OpenSSH text form.
        assertTrue(rest.getForObject("/key", String.class).startsWith("ssh-rsa "));
    }
}

@ExcludeComponentScan
@Component
class Excluded {
}
