package cyvenex.intertabcr.cyvenex0011;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SplashTest {

    static Intent abre(Activity activity) {
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void primerArranqueAbreActivacion() {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(Activacion.class.getName(), abre(splash).getComponent().getClassName());
    }
}
