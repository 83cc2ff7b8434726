package com.quamevan.hhc;

import org.greenrobot.eventbus.EventBus;

/**
 * Ends a test as its app process would end: the next test in the JVM is a new process, so the singletons that
 * outlive Robolectric's application go with this one's. The default event bus always goes: one kept across tests
 * delivers nothing more to the main thread once Robolectric's reset of the main looper drops the delivery that it
 * had queued there from a background thread.
 */
final class NewProcess {
    private NewProcess() {}

    /** Drops the default event bus and the {@code mInstance} singleton of each of {@code classes}. */
    static void reset(Class<?>... classes) throws ReflectiveOperationException {
        clear(EventBus.class.getDeclaredField("defaultInstance"));
        for (Class<?> c : classes) clear(c.getDeclaredField("mInstance"));
    }

    private static void clear(java.lang.reflect.Field instance) throws IllegalAccessException {
        instance.setAccessible(true);
        instance.set(null, null);
    }
}
