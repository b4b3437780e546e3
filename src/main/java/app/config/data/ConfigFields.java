package app.config.data;

/** The field names of Config. */
public final class ConfigFields {
    /**
     * ConfigTest expects this exact array, in this order, among Config's ProtoInfo objects.
     */
    public static final String[] fields = {"flags", "count", "limits"};
}
