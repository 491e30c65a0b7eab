/*
 * Drives the app under Robolectric from its launch intent along the chain of activities each one
 * starts, then prints the visible text of the last screen. Each pass builds and sets up the
 * activity named by the current intent, then waits up to 3 s for it to start another; a null
 * intent ends the chain. imprimir walks the decor view depth first.
 */
package cyvenex.intertabcr.cyvenex0011;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The start, not a test: launches the manifest's launcher activity as Android does, follows each
 * activity that one opens, and prints the screen then up. Run it with `mvn -B test -Dtest=Arranque`.
 */
@RunWith(RobolectricTestRunner.class)
public class Arranque {

    @Test
    public void arrancar() throws Exception {
        Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
        Activity activity = null;
        while (intent != null) {
            activity = Robolectric.buildActivity(
                    Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                    .setup().get();
            // Each pass sleeps, then idles the main looper so posted work and finished background
            // tasks can run. After 3 s with no new start, intent stays null and activity keeps the
            // last screen built.
            for (long fin = System.currentTimeMillis() + 3000;
                    (intent = shadowOf(activity).getNextStartedActivity()) == null
                            && System.currentTimeMillis() < fin; ) {
                Thread.sleep(10);
                shadowOf(Looper.getMainLooper()).idle();
            }
        }
        System.out.println("== " + activity.getClass().getSimpleName());
        imprimir(activity.getWindow().getDecorView());
    }

    private static void imprimir(View vista) {
        // Returning here also skips every child, so text inside a hidden group is never printed.
        if (vista.getVisibility() != View.VISIBLE) {
            return;
        }
        // Buttons and edit fields are TextViews too, so their labels and hints are printed as
        // well.
        if (vista instanceof TextView) {
            TextView texto = (TextView) vista;
            System.out.println(texto.getClass().getSimpleName() + ": " + texto.getText()
                    + (texto.getHint() != null ? " [" + texto.getHint() + "]" : ""));
        }
        if (vista instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vista).getChildCount(); i++) {
                imprimir(((ViewGroup) vista).getChildAt(i));
            }
        }
    }
}
