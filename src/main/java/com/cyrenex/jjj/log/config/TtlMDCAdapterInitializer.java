/*
 * Forces the TTL-backed MDC adapter to be created while the Spring context is being initialized,
 * ahead of the context refresh.
 */
package com.cyrenex.jjj.log.config;

import org.slf4j.TtlMDCAdapter;
import org.springframework.context.ApplicationContextInitializer;
import org.springframework.context.ConfigurableApplicationContext;

public class TtlMDCAdapterInitializer implements ApplicationContextInitializer {

    @Override
    public void initialize(ConfigurableApplicationContext configurableApplicationContext) {
        //启动时初始化TTL的MDC适配器
        TtlMDCAdapter.getInstance();
    }
}
