/*
 * When the init-consul-config profile is active, this runs once at startup and seeds Consul's
 * key/value store from classpath YAML files, one file per fixed profile. Each file
 * /env-<profile>.yml is parsed into a map and re-serialized as YAML. It is then stored under
 * prefix/context,profile/dataKey. For example, prefix "config", context "application", profile
 * "dev" and data key "data" give "config/application,dev/data". Profiles are written in list
 * order, and existing values at those keys are overwritten.
 */
package com.bravara.cloud.config.support;

import com.ecwid.consul.v1.ConsulClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.CommandLineRunner;
import org.springframework.cloud.consul.config.ConsulConfigProperties;
import org.springframework.context.annotation.Profile;
import org.springframework.stereotype.Component;
import org.yaml.snakeyaml.Yaml;

@Profile({"init-consul-config"})
@Component
public class StartupRunner implements CommandLineRunner {
    // Fixed order of profiles to seed, each one naming the resource /env-<profile>.yml.
    private static final List<String> profiles = Arrays.asList("dev", "dev-k8s", "test", "prod");
    private static final Yaml yaml = new Yaml();
    // Falls back to "application" when the property is unset.
    @Value("${spring.cloud.consul.config.default-context:application}")
    private String defaultContext;
    @Resource
    private ConsulClient consulClient;
    @Resource
    private ConsulConfigProperties consulConfigProperties;

    @Override
    public void run(String... args) {
        initializingEnv();
    }

    private void initializingEnv() {
        profiles.forEach(profile -> {
            // The try-with-resources block closes each profile's stream before the next profile is
            // read.
            try (InputStream in = this.getClass().getResourceAsStream("/env-".concat(profile).concat(".yml"))) {
                // Parsing and then re-dumping means Consul receives block-style YAML rebuilt from
                // the map, not the file's original text, so comments and formatting are lost.
                this.consulClient.setKVValue(
                        consulConfigProperties.getPrefix()
                                .concat("/".concat(defaultContext)
                                        .concat(",".concat(profile)))
                                .concat("/")
                                .concat(consulConfigProperties.getDataKey()),
                        yaml.dumpAsMap(yaml.loadAs(in, HashMap.class)));
            } catch (IOException e) {
                // The wrap is needed because the forEach lambda cannot throw a checked exception.
                // The first failure skips the remaining profiles and propagates out of run, so
                // application startup fails.
                throw new UncheckedIOException(e);
            }
        });
    }
}
