package app.config.data;

/** The limits part of Config. */
public final class Limits {
}
