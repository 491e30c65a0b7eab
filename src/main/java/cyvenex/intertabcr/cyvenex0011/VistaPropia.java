package cyvenex.intertabcr.cyvenex0011;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;

/**
 * Libro's page view (customZoomView). It keeps the page on show and shows a page by name through
 * Libro's own AdaptarImagen.
 */
public class VistaPropia extends ImageView {

    int numeroPag = 1;

    public VistaPropia(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void As(String imagen) {
        ((Libro) getContext()).AdaptarImagen(imagen);
    }

    public void setNumeroPag(int numeroPag) {
        this.numeroPag = numeroPag;
    }
}
