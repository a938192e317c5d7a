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

/** J10, J11: library versions registered as components, joined into one user agent. */
@RunWith(RobolectricTestRunner.class)
public class PlatformInfoTest {
    private static String userAgent(Component<?>... libraries) {
        ComponentRuntime.Builder runtime = ComponentRuntime.builder(Runnable::run)
                .addComponent(Component.of(RuntimeEnvironment.getApplication(), Context.class))
                .addComponent(c_2.b());
        for (Component<?> library : libraries)
            runtime.addComponent(library);
        return runtime.build().get(i.class).a();
    }

    @Test
    public void userAgentJoinsFixedAndContextVersions() {
        String agent = userAgent(h_2.a("fixed", "1.2"),
                h_2.b("app", context -> context.getPackageName()));
        assertEquals(new HashSet<>(Arrays.asList("fixed/1.2", "app/com.melririx.backgammon_thd_free")),
                new HashSet<>(Arrays.asList(agent.split(" "))));
    }

    @Test
    public void globalRegistrarIsAddedOnlyWhenItHasVersions() {
        assertEquals("", userAgent());
        d_2.a().b().add(f_2.a("global", "3"));
        try {
            assertEquals("fixed/1 global/3", userAgent(h_2.a("fixed", "1")));
        } finally {
            d_2.a().b().clear();
        }
    }
}
