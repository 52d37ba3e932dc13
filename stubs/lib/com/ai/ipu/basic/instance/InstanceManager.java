package com.ai.ipu.basic.instance;

/**
 * Stand-in for the maker's instance manager, which no package registry serves: it creates a new
 * instance of the class through its no-argument constructor.
 */
public final class InstanceManager {

    private InstanceManager() {
    }

    public static <T> T createBean(Class<T> clazz) throws ReflectiveOperationException {
        return clazz.getDeclaredConstructor().newInstance();
    }
}
