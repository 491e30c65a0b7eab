package cyvenex.intertabcr.cyvenex0011;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * Libro's page view (customZoomView). It keeps the page on show, shows a page by name through
 * Libro's own AdaptarImagen, and turns the page with a horizontal swipe: to the left the next
 * page, to the right the previous one, within 1..maximolibro.
 */
public class VistaPropia extends ImageView {

    int numeroPag = 1;
    float inicioX;

    public VistaPropia(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void As(String imagen) {
        ((Libro) getContext()).AdaptarImagen(imagen);
    }

    public void setNumeroPag(int numeroPag) {
        this.numeroPag = numeroPag;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            inicioX = event.getX();
        } else if (event.getAction() == MotionEvent.ACTION_UP) {
            Libro libro = (Libro) getContext();
            float recorrido = event.getX() - inicioX;
            int pagina = numeroPag;
            if (recorrido < -getWidth() / 4 && numeroPag < libro.maximolibro) {
                pagina++;
            } else if (recorrido > getWidth() / 4 && numeroPag > 1) {
                pagina--;
            }
            if (pagina != numeroPag) {
                As("libro00" + pagina);
                setNumeroPag(pagina);
                libro.txtContador.setText(String.valueOf(pagina));
            }
        }
        return true;
    }
}
