package app.config.data;

/** Marks a config message or its builder. */
public interface MessageOrBuilder {
}
