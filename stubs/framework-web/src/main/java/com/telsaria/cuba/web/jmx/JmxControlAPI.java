/* Stand-in for the framework's web client (JMX console), written from the project's callers; not the maker's code. */
package com.telsaria.cuba.web.jmx;

import com.telsaria.cuba.web.jmx.entity.ManagedBeanInfo;
import com.telsaria.cuba.web.jmx.entity.ManagedBeanOperation;

import java.lang.management.ManagementFactory;
import java.util.ArrayList;
import java.util.List;

import javax.management.JMException;
import javax.management.MBeanInfo;
import javax.management.MBeanOperationInfo;
import javax.management.MBeanParameterInfo;
import javax.management.MBeanServer;
import javax.management.ObjectName;

import org.springframework.stereotype.Component;

/** The managed beans of a JVM and calls of their operations (the local JVM: its platform MBean server). */
@Component(JmxControlAPI.NAME)
public class JmxControlAPI {

    public static final String NAME = "cuba_JmxControlAPI";

    protected MBeanServer getServer(JmxInstance instance) {
        return ManagementFactory.getPlatformMBeanServer();
    }

    /** This JVM. */
    public JmxInstance getLocalInstance() {
        return new JmxInstance(ManagementFactory.getRuntimeMXBean().getName());
    }

    /** Every managed bean of the instance with its operations. */
    public List<ManagedBeanInfo> getManagedBeans(JmxInstance instance) {
        MBeanServer server = getServer(instance);
        List<ManagedBeanInfo> result = new ArrayList<>();
        for (ObjectName name : server.queryNames(null, null)) {
            ManagedBeanInfo info = new ManagedBeanInfo();
            info.setObjectName(name.getCanonicalName());
            try {
                MBeanInfo mBeanInfo = server.getMBeanInfo(name);
                for (MBeanOperationInfo operationInfo : mBeanInfo.getOperations()) {
                    ManagedBeanOperation operation = new ManagedBeanOperation();
                    operation.setName(operationInfo.getName());
                    operation.setMbean(info);
                    MBeanParameterInfo[] parameters = operationInfo.getSignature();
                    String[] signature = new String[parameters.length];
                    for (int i = 0; i < parameters.length; i++) {
                        signature[i] = parameters[i].getType();
                    }
                    operation.setSignature(signature);
                    info.getOperations().add(operation);
                }
            } catch (JMException e) {
                continue;
            }
            result.add(info);
        }
        return result;
    }

    /**
     * Calls the operation of its bean with the parameters; the operation's result. The call runs with the bean's
     * class loader as the thread's context loader (a bean of another web application loads its classes by it).
     */
    public Object invokeOperation(ManagedBeanOperation operation, Object[] parameterValues) {
        ClassLoader previous = Thread.currentThread().getContextClassLoader();
        try {
            ObjectName name = new ObjectName(operation.getMbean().getObjectName());
            MBeanServer server = getServer(getLocalInstance());
            Thread.currentThread().setContextClassLoader(server.getClassLoaderFor(name));
            return server.invoke(name, operation.getName(), parameterValues, operation.getSignature());
        } catch (JMException e) {
            throw new RuntimeException("Unable to invoke " + operation.getName() + " of " + operation.getMbean().getObjectName(), e);
        } finally {
            Thread.currentThread().setContextClassLoader(previous);
        }
    }
}
