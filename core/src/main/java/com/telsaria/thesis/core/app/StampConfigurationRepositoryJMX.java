/*
 * Exposes a JMX operation that clears the cached stamp configuration by delegating to the injected
 * StampConfigurationRepository and returning a confirmation message.
 */
package com.telsaria.thesis.core.app;

import com.telsaria.thesis.core.stamp.StampConfigurationRepository;

import javax.annotation.ManagedBean;
import javax.inject.Inject;

@ManagedBean(StampConfigurationRepositoryJMXMBean.NAME)
public class StampConfigurationRepositoryJMX implements StampConfigurationRepositoryJMXMBean {

    @Inject
    protected StampConfigurationRepository stampConfigurationRepository;

    @Override
    public String invalidate() {
        stampConfigurationRepository.invalidate();
        return "Configuration cache successfully cleared";
    }
}
