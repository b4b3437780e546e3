/*
 * Creates one shared default Config when the class loads and registers it with MessageBase;
 * dynamicMethod then returns, by integer code, a ProtoInfo built from ConfigFields.fields, a fresh
 * Config or ConfigBuilder, or that shared default.
 */
package app.config.data;

public final class Config extends MessageBase implements MessageOrBuilder {
    private static final Config DEFAULT_INSTANCE;
    private int flags;
    private int count;
    private Limits limits;

    static {
        // Must run before register so a non-null instance is registered.
        DEFAULT_INSTANCE = new Config();

        MessageBase.register(Config.class, Config.DEFAULT_INSTANCE);
    }

    // Dispatches on the requested operation: initialization check, message info, new instance, new builder, default instance.
    @Override
    public final Object dynamicMethod(int methodToInvoke, Object arg0, Object arg1) {
        switch (methodToInvoke) {
            // Code 1 returns 1 whatever the field values are.
            case 1 -> {return (byte) 1;}
            case 3 -> {
                Object[] objects = new Object[]{"", "", ConfigFields.fields, ""};
                return new ProtoInfo(Config.DEFAULT_INSTANCE, "", objects);
            }
            case 4 -> {return new Config();}
            case 5 -> {return new ConfigBuilder();}
            case 6 -> {return Config.DEFAULT_INSTANCE;}
        }

        // Any other code, such as 2 or 7, gets null.
        return null;
    }

    public static Config getDefaultInstance() {
        return Config.DEFAULT_INSTANCE;
    }
}
