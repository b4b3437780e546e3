package app.config.data;

/** Describes a message: its default instance, its info string and its field objects. */
public final class ProtoInfo {
    public final Object defaultInstance;
    public final String info;
    public final Object[] objects;

    /**
     * Keeps the array as given, without copying it, so the caller's later changes show through.
     */
    public ProtoInfo(Object defaultInstance, String info, Object[] objects) {
        this.defaultInstance = defaultInstance;
        this.info = info;
        this.objects = objects;
    }
}
