package app.config.data;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the generated config messages: each registers its default instance and answers
 * dynamicMethod for the operation numbers that Config lists.
 */
public abstract class MessageBase {
    /**
     * Concurrent map, since registration can run from class initialisation on any thread. A null
     * type or instance throws. Registering a type again replaces its instance.
     */
    public static final Map<Class<?>, MessageBase> defaultInstances = new ConcurrentHashMap<>();

    public static void register(Class<?> type, MessageBase defaultInstance) {
        defaultInstances.put(type, defaultInstance);
    }

    public abstract Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1);
}
