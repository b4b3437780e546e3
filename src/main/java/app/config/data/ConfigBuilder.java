package app.config.data;

/** Builder of Config messages. */
public final class ConfigBuilder implements MessageOrBuilder {
}
