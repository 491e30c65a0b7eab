/*
 * Exercises Libro under Robolectric through its own views: the numeric pad and search button, the
 * delete button, the magnifier toggle, swipes on the page view and the capture button. Each test
 * opens Libro with abrir, which can store a page under num_pag first. assertPagina then checks
 * that the drawable shown, the counter text and the stored page all agree. The tests expect pages
 * 1 to 112, named libro00 plus the page number.
 */
package cyvenex.intertabcr.cyvenex0011;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class LibroTest {

    Libro libro;

    SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
    }

    /**
     * With null nothing is written, so the page comes from whatever is already stored. commit()
     * writes before it returns, so Libro reads the new value during setup.
     */
    void abrir(Integer paginaGuardada) {
        if (paginaGuardada != null) {
            prefs().edit().putInt("num_pag", paginaGuardada).commit();
        }
        libro = Robolectric.buildActivity(Libro.class).setup().get();
    }

    void pulsar(int id) {
        libro.findViewById(id).performClick();
    }

    void teclear(String digitos) {
        for (char c : digitos.toCharArray()) {
            // Buttons are looked up by resource name, so teclear("12") presses btn1 and then btn2.
            pulsar(libro.getResources().getIdentifier("btn" + c, "id", libro.getPackageName()));
        }
    }

    String texto(int id) {
        return ((TextView) libro.findViewById(id)).getText().toString();
    }

    Bitmap enPantalla() {
        return ((BitmapDrawable) ((VistaPropia) libro.findViewById(R.id.customZoomView)).getDrawable()).getBitmap();
    }

    /** The page shown, the counter and the stored page all agree on this page. */
    void assertPagina(int pagina) {
        // Robolectric records which resource a bitmap was decoded from, so for page 12 the
        // expected id is the drawable libro0012. This checks the image itself, not only the
        // counter.
        assertEquals(libro.getResources().getIdentifier("libro00" + pagina, "drawable", libro.getPackageName()),
                shadowOf(enPantalla()).getCreatedFromResId());
        assertEquals(String.valueOf(pagina), texto(R.id.txtContador));
        // The default of 1 means an absent num_pag counts as page 1.
        assertEquals(pagina, prefs().getInt("num_pag", 1));
    }

    void deslizar(float desdeX, float hastaX) {
        View vista = libro.findViewById(R.id.customZoomView);
        // Down and up at y=100, 50 ms apart. On a 320 px wide view, 280 to 40 is a move of -240
        // px, beyond a quarter of the width (80 px), so the page advances.
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, desdeX, 100, 0));
        vista.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, hastaX, 100, 0));
    }

    @Test
    public void abreEnLaPaginaGuardadaOEnLaPrimera() {
        abrir(null);
        assertPagina(1);
        abrir(40);
        assertPagina(40);
        // 640 px pages on a 320 px screen are decoded at half size.
        assertEquals(320, enPantalla().getWidth());
    }

    @Test
    public void buscaLaPaginaTecleada() {
        abrir(null);
        teclear("12");
        assertEquals("12", texto(R.id.edtxtBusqueda));
        pulsar(R.id.btnBuscarPag);
        assertPagina(12);
        assertEquals("", texto(R.id.edtxtBusqueda));
    }

    @Test
    public void busquedaAjustaA1y112YSinNumeroSoloDesliza() {
        abrir(50);
        // Page 0 is raised to 1.
        teclear("0");
        pulsar(R.id.btnBuscarPag);
        assertPagina(1);
        // Nine digits are typed but the field keeps eight, and the search for 12345678 is lowered
        // to 112.
        teclear("123456789");
        assertEquals("12345678", texto(R.id.edtxtBusqueda));
        pulsar(R.id.btnBuscarPag);
        assertPagina(112);
        // The previous search emptied the field, so pressing again changes no page.
        pulsar(R.id.btnBuscarPag);
        assertPagina(112);
    }

    @Test
    public void borrarQuitaElUltimoDigitoYPulsacionLargaVacia() {
        abrir(null);
        teclear("45");
        pulsar(R.id.btnBorrar);
        assertEquals("4", texto(R.id.edtxtBusqueda));
        pulsar(R.id.btnBorrar);
        assertEquals("", texto(R.id.edtxtBusqueda));
        // Once the field is empty the search button reads Cerrar, and another delete leaves the
        // field empty.
        assertEquals("Cerrar", texto(R.id.btnBuscarPag));
        pulsar(R.id.btnBorrar);
        assertEquals("", texto(R.id.edtxtBusqueda));
        teclear("678");
        // A long press clears all the digits at once.
        libro.findViewById(R.id.btnBorrar).performLongClick();
        assertEquals("", texto(R.id.edtxtBusqueda));
    }

    @Test
    public void laLupaAbreYCierraElTeclado() {
        abrir(null);
        View pad = libro.findViewById(R.id.PadNumerico);
        // The pad starts hidden. Each press of the magnifier toggles the pad and switches the
        // search button's label between Cerrar and Buscar.
        assertEquals(View.GONE, pad.getVisibility());
        assertEquals(View.VISIBLE, libro.findViewById(R.id.btnLupa).getVisibility());
        pulsar(R.id.btnLupa);
        assertEquals("Cerrar", texto(R.id.btnBuscarPag));
        assertEquals(View.VISIBLE, pad.getVisibility());
        pulsar(R.id.btnLupa);
        assertEquals("Buscar", texto(R.id.btnBuscarPag));
    }

    @Test
    public void deslizarPasaDePaginaDesdeLaQueSeMuestra() {
        abrir(5);
        deslizar(280, 40);
        assertPagina(6);
        // Two right swipes from 6 land on 4, so each swipe starts from the page now shown.
        deslizar(40, 280);
        deslizar(40, 280);
        assertPagina(4);
        teclear("30");
        // After a search for 30, a left swipe gives 31, so the search also moves the page the
        // swipe counts from.
        pulsar(R.id.btnBuscarPag);
        deslizar(280, 40);
        assertPagina(31);
    }

    @Test
    public void deslizarNoSaleDe1a112() {
        abrir(1);
        // At page 1 a right swipe, and at 112 a left swipe, leave the page where it is.
        deslizar(40, 280);
        assertPagina(1);
        abrir(112);
        deslizar(280, 40);
        assertPagina(112);
    }

    @Test
    public void capturaGuardaLaPaginaEnPantalla() throws Exception {
        abrir(7);
        ArrayList<View> botones = new ArrayList<>();
        // The capture button is found by its label rather than by an id.
        libro.getWindow().getDecorView().findViewsWithText(botones, "Capturar", View.FIND_VIEWS_WITH_TEXT);
        botones.get(0).performClick();
        File captura = new File(libro.getFilesDir(), "myImage");
        byte[] jpeg = Files.readAllBytes(captura.toPath());
        // 0xFF 0xD8 is the JPEG start-of-image marker, so the file myImage is written as a JPEG.
        assertTrue(jpeg[0] == (byte) 0xFF && jpeg[1] == (byte) 0xD8);
        Bitmap leida = BitmapFactory.decodeFile(captura.getPath());
        assertEquals(enPantalla().getWidth(), leida.getWidth());
        assertEquals(enPantalla().getHeight(), leida.getHeight());
    }
}
