package com.renreria.mate;

import com.renreria.replacement.DeviceKeyStore;
import com.renreria.replacement.ReplacementServer;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import java.io.IOException;
import java.lang.reflect.Method;

/**
 * Runs every test on one Robolectric sandbox, with the replacement server started before the app is created
 * (the app reads its server address once) and shared with the tests outside the sandbox's class loader, and the
 * device key store stand-in installed. Like Android, it installs the manifest's content providers (WorkManager's and
 * the lifecycle's start-up) before the application's onCreate.
 */
public class MateTestRunner extends RobolectricTestRunner {

    public MateTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
        try {
            ReplacementServer.start(0);
            DeviceKeyStore.install();
            // As on a device: libraries that pick their Android code paths by the VM's name (Retrofit delivers
            // its callbacks on the main thread there) take them.
            System.setProperty("java.vm.name", "Dalvik");
        } catch (IOException e) {
            throw new InitializationError(e);
        }
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("com.renreria.replacement")
                .build();
    }
}
