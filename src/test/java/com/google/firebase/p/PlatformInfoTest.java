/*
 * Tests the user-agent pieces end to end. A ComponentRuntime is built with the application
 * Context, the publisher component and the given library components, and the publisher's string is
 * checked. One test checks that fixed and Context-derived versions both appear; the other checks
 * that the global registrar's entries are appended only when present.
 */
package com.google.firebase.p;

import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.google.firebase.components.Component;
import com.google.firebase.components.ComponentRuntime;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Library versions registered as components, joined into one user agent. */
@RunWith(RobolectricTestRunner.class)
public class PlatformInfoTest {
    private static String userAgent(Component<?>... libraries) {
        // Runnable::run is an executor that runs each task immediately on the calling thread.
        ComponentRuntime.Builder runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(RuntimeEnvironment.getApplication(), Context.class))
                .addComponent(DefaultUserAgentPublisher.component());
        for (Component<?> library : libraries)
            runtime.addComponent(library);
        return runtime.build().get(UserAgentPublisher.class).getUserAgent();
    }

    @Test
    public void userAgentJoinsFixedAndContextVersions() {
        String agent = userAgent(LibraryVersionComponent.create("fixed", "1.2"),
                LibraryVersionComponent.fromContext("app", context -> context.getPackageName()));
        // Compared as sets, since the order of the joined entries follows the container's set
        // iterator.
        assertEquals(new HashSet<>(Arrays.asList("fixed/1.2", "app/com.melririx.backgammon_thd_free")),
                new HashSet<>(Arrays.asList(agent.split(" "))));
    }

    @Test
    public void globalRegistrarIsAddedOnlyWhenItHasVersions() {
        assertEquals("", userAgent());
        GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions()
                .add(LibraryVersion.create("global", "3"));
        try {
            assertEquals("fixed/1 global/3", userAgent(LibraryVersionComponent.create("fixed", "1")));
        } finally {
            // Cleared in finally because the registrar is process-wide and its entries would
            // otherwise carry into other tests.
            GlobalLibraryVersionRegistrar.getInstance().getRegisteredVersions().clear();
        }
    }
}
