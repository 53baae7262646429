/*
 * Holds one lazily built instance: the JVM runs InstanceHolder's static initializer, creating it,
 * on the first access to InstanceHolder.instance.
 */
package com.mivorio.dev587431.app639036;

public final class Singleton {

    /**
     * Prevent instantiation.
     */
    private Singleton() {
    }

    /**
     * Bill Pugh Singleton.
     */
    static final class InstanceHolder {
        public static final Singleton instance;

        static {
            instance = new Singleton();
        }
    }
}
