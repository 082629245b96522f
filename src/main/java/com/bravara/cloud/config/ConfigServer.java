package com.bravara.cloud.config;

import com.bravara.cloud.config.annotation.ExcludeComponentScan;

import org.springframework.boot.Banner;
import org.springframework.boot.actuate.autoconfigure.security.servlet.EndpointRequest;
import org.springframework.boot.actuate.health.HealthEndpoint;
import org.springframework.boot.actuate.info.InfoEndpoint;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.cloud.client.discovery.EnableDiscoveryClient;
import org.springframework.cloud.config.server.EnableConfigServer;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.FilterType;
import org.springframework.security.config.annotation.web.builders.HttpSecurity;
import org.springframework.security.config.annotation.web.configuration.WebSecurityConfigurerAdapter;

@ComponentScan(
        excludeFilters = @ComponentScan.Filter(type = FilterType.ANNOTATION, value = ExcludeComponentScan.class)
)
@EnableConfigServer
@EnableDiscoveryClient
@SpringBootApplication
public class ConfigServer extends WebSecurityConfigurerAdapter {
    /**
     * 主函数
     */
    public static void main(String[] args) {
        // The startup banner is suppressed, and this class is the only source for the application
        // context.
        new SpringApplicationBuilder().bannerMode(Banner.Mode.OFF).sources(ConfigServer.class).run(args);
    }

    @Override
    public void configure(HttpSecurity http) throws Exception {
        // Matchers are checked in the order given and the first match wins, so
        // anyRequest().authenticated() must stay last or it would hide the permitAll rules. With
        // CSRF disabled, POST requests such as those to /encrypt are accepted without a CSRF
        // token.
        http
                .authorizeRequests()
                .requestMatchers(EndpointRequest.to(HealthEndpoint.class, InfoEndpoint.class))
                .permitAll()
                .antMatchers("/encrypt/**", "/key")
                .permitAll()
                .anyRequest()
                .authenticated()
                .and()
                .httpBasic()
                .and()
                .csrf().disable();
    }
}
