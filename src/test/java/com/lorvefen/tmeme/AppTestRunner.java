package com.lorvefen.tmeme;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.AndroidSandbox;
import org.robolectric.internal.bytecode.Sandbox;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;

/**
 * Robolectric as the host, installing the manifest's content providers before the Application is
 * created, as Android does (Firebase's and WorkManager's start-up providers). Each test's
 * Application is a new process, so ForegroundCheck counts that Application's activities.
 */
public class AppTestRunner extends RobolectricTestRunner {
    public AppTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected void beforeTest(Sandbox sandbox, FrameworkMethod method, Method bootstrappedMethod) throws Throwable {
        Object environment = ((AndroidSandbox) sandbox).getTestEnvironment();
        environment.getClass().getMethod("setInstallContentProviders", boolean.class).invoke(environment, true);
        ReflectionHelpers.setStaticField(sandbox.bootstrappedClass(com.lorvefen.tmeme.utils.ForegroundCheck.class), "instance", null);
        super.beforeTest(sandbox, method, bootstrappedMethod);
    }
}
