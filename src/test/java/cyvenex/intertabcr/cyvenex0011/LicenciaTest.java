/*
 * Runs the start-up path from Splash and checks which activity it opens for each stored licence
 * state, and how Activacion checks and sends its form. Each case is set up through the
 * MisPreferencias preferences aplicacion_activada, licencia, esta_caducada and email. Tests that
 * need the network start stubs/StubServer.java as a separate process and wait until ping succeeds;
 * pararServidor stops it after every test. arrancar builds Splash, idles the main looper until
 * Splash starts another activity, and then builds that one.
 */
package cyvenex.intertabcr.cyvenex0011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Splash, Activacion and Caducada, from Splash as the app starts, on the stand-ins in stubs/. */
@RunWith(RobolectricTestRunner.class)
public class LicenciaTest {

    Process servidor;

    @After
    public void pararServidor() throws Exception {
        // Only tests that called arrancarServidor set servidor. waitFor blocks until the process
        // has exited, so the next test starts without it.
        if (servidor != null) {
            servidor.destroy();
            servidor.waitFor();
        }
    }

    /** Starts the licence server and app service stand-in, and waits until ping sees the network. */
    void arrancarServidor() throws Exception {
        // The java launcher runs a .java source file directly, and inheritIO sends the server's
        // output to the test console.
        servidor = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/StubServer.java")
                .inheritIO().start();
        // Polls the ping command every 100 ms until it exits with 0. If the server process dies
        // meanwhile, the assertion fails instead of looping forever.
        while (new ProcessBuilder("ping").start().waitFor() != 0) {
            assertTrue(servidor.isAlive());
            Thread.sleep(100);
        }
    }

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    void activada() {
        // With these set, Splash does not open Activacion.
        prefs().edit().putInt("aplicacion_activada", 1).putString("licencia", "ABC123").commit();
    }

    /** Runs the main looper, as the app's tasks finish, until hecho holds or 10 s have passed. */
    static boolean esperar(BooleanSupplier hecho) throws Exception {
        // The condition is checked before each idle, so one that already holds returns at once. On
        // timeout this returns false and leaves the assertion to the caller.
        for (long fin = System.currentTimeMillis() + 10000; System.currentTimeMillis() < fin; ) {
            if (hecho.getAsBoolean()) {
                return true;
            }
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        return false;
    }

    /** Launches Splash and the activity that it opens, once it does. */
    Activity arrancar() throws Exception {
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        Intent[] abre = new Intent[1];
        // The intent goes into a one-element array because a lambda can only capture effectively
        // final locals.
        esperar(() -> (abre[0] = shadowOf(splash).getNextStartedActivity()) != null);
        return Robolectric.buildActivity(
                Class.forName(abre[0].getComponent().getClassName()).asSubclass(Activity.class), abre[0])
                .setup().get();
    }

    @Test
    public void primerArranqueAbreActivacion() throws Exception {
        // With empty preferences, Splash opens Activacion.
        assertTrue(arrancar() instanceof Activacion);
    }

    @Test
    public void licenciaCaducadaAbreCaducada() throws Exception {
        activada();
        prefs().edit().putBoolean("esta_caducada", true).commit();
        assertTrue(arrancar() instanceof Caducada);
    }

    @Test
    public void sinRedAbreLibro() throws Exception {
        activada();
        // Opened at once, without the expiry check's task.
        Splash splash = Robolectric.buildActivity(Splash.class).setup().get();
        assertEquals(Libro.class.getName(), shadowOf(splash).getNextStartedActivity().getComponent().getClassName());
        // esta_caducada stays absent, so this path stores no expiry result.
        assertFalse(prefs().contains("esta_caducada"));
    }

    @Test
    public void conRedCompruebaLaCaducidadYAbreLibro() throws Exception {
        arrancarServidor();
        activada();
        assertTrue(arrancar() instanceof Libro);
        // The server reports every serial as expired the day before. So the first start stores
        // esta_caducada as true yet still opens Libro, and only the second start goes to Caducada.
        assertTrue(prefs().getBoolean("esta_caducada", false));
        assertTrue(arrancar() instanceof Caducada);
    }

    @Test
    public void correoVacioOMalFormadoNoActiva() throws Exception {
        Activacion activacion = (Activacion) arrancar();
        Button activar = activacion.findViewById(R.id.btn_activar);
        ((EditText) activacion.findViewById(R.id.edtxt_codigo)).setText("ABC123");
        // An empty address and one with nothing after the @ both give the same toast and leave the
        // button enabled. Neither stores the address or the licence.
        for (String correo : new String[] {"", "ana@"}) {
            ((EditText) activacion.findViewById(R.id.edtxt_correo)).setText(correo);
            activar.performClick();
            assertEquals("Debe escribir un correo válido", ShadowToast.getTextOfLatestToast());
            assertTrue(activar.isEnabled());
        }
        assertFalse(prefs().contains("email"));
        assertFalse(prefs().contains("licencia"));
    }

    @Test
    public void licenciaDesconocidaNoActiva() throws Exception {
        arrancarServidor();
        Activacion activacion = (Activacion) arrancar();
        Button activar = activacion.findViewById(R.id.btn_activar);
        ((EditText) activacion.findViewById(R.id.edtxt_codigo)).setText("ABC123");
        ((EditText) activacion.findViewById(R.id.edtxt_correo)).setText("ana@example.com");
        activar.performClick();
        // The button is disabled while the request runs, and the address and licence are stored
        // before the answer arrives.
        assertFalse(activar.isEnabled());
        assertEquals("ana@example.com", prefs().getString("email", null));
        assertEquals("ABC123", prefs().getString("licencia", null));
        // The task ends in onPostExecute, not in onCancelled after an exception.
        assertTrue(esperar(() -> ShadowLog.getLogsForTag("Activacion - Mauro").stream()
                .anyMatch(log -> log.msg.startsWith("onPostExecute"))));
        // The server answers with all five licence fields null. After the task ends, the button is
        // enabled again, no activity is started and aplicacion_activada stays 0.
        assertTrue(activar.isEnabled());
        assertNull(shadowOf(activacion).getNextStartedActivity());
        assertEquals(0, prefs().getInt("aplicacion_activada", 0));
    }

    @Test
    public void caducadaDiceQueLaLicenciaHaCaducado() throws Exception {
        activada();
        prefs().edit().putBoolean("esta_caducada", true).commit();
        ArrayList<View> textos = new ArrayList<>();
        // The message is found by its text on the activity that Splash opens for an expired
        // licence.
        arrancar().getWindow().getDecorView()
                .findViewsWithText(textos, "La licencia de este libro ha caducado.", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(View.VISIBLE, textos.get(0).getVisibility());
    }
}
