package com.dalbetec;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import standin.StandInServer;

/**
 * Runs the app under Robolectric with the stand-in server up. HttpClient and the server stay outside
 * the sandbox: android-all's stray org.apache.http classes would break HTTPS inside it.
 */
public class StandInRunner extends RobolectricTestRunner {
    public StandInRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            // Started once for each test class that uses this runner, before any of its tests. A
            // failure to start fails the whole class through InitializationError.
            StandInServer.start();
        } catch (Exception e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquireClass("org.apache.http.conn.ssl.SSLSocketFactory")
                .doNotAcquirePackage("standin")
                .build();
    }
}
