/*
 * Shows a book as drawable images named "libro00" plus a page number, and remembers the current
 * page in the "MisPreferencias" preferences under "num_pag". On start the saved page is passed to
 * the zoom view and shown in the txtContador counter, whose text watcher writes any later counter
 * change back to preferences. Digit buttons build a page number in edtxtBusqueda, and BuscarPagina
 * clamps it to 1..maximolibro, saves it and shows that page. The isShow flags record which of the
 * sliding panels (numeric pad, lupa button) is open, and the slide handlers read and flip them. As
 * decodes a page into the shared bitmap field, which CapturarPantalla then saves as a JPEG in
 * internal storage.
 */
package cyvenex.intertabcr.cyvenex0011;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.constraint.ConstraintLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.TranslateAnimation;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

public class Libro extends Activity {

    ImageView imageView;
    Context context;
    Button btnOcultar,btnLupa,btnBuscarPag,btnBorrar;
    TextView txtContador;
    EditText edtxtBusqueda;
    ConstraintLayout PadNumerico,PantallaCompleta;
    boolean isShowPadNumerico, isShowCaptura,isShowLupa,isShowBotonPlay;
    String DATA_PATH = "";
    /**
     * maximolibro is the highest page a search can reach, capturas counts successful screen saves,
     * and var_num_pag is both the default page (1) when nothing is saved and the last page the
     * counter watcher stored.
     */
    int maximolibro = 112, capturas=0, var_num_pag = 1;
    /**
     * Holds the "num_pag" key that links onCreate, BuscarPagina and the counter watcher.
     */
    SharedPreferences prefs;
    //PARA CAPTURA DE PANTALLA----
    File f;
    /**
     * Set only by As in this class, and read by CapturarPantalla; it stays null until As has run.
     */
    Bitmap bitmap;
    File imgFile;
    VistaPropia vista,customZoomView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_libro);
        context = this;

        prefs = getSharedPreferences("MisPreferencias", MODE_PRIVATE);
        customZoomView = findViewById(R.id.customZoomView);
        Log.i("Libro - Quimo", "----------------- LIBRO -----------------");
        // With nothing saved the default 1 gives "libro001"; a saved page 45 gives "libro0045".
        customZoomView.As("libro00" + prefs.getInt("num_pag", var_num_pag));
        Log.i("Libro - Quimo", "SE ABRE EN PAGINA: " + "libro00" + prefs.getInt("num_pag", var_num_pag));

        edtxtBusqueda = findViewById(R.id.edtxtBusqueda);
        int pagina = prefs.getInt("num_pag", var_num_pag);
        txtContador = findViewById(R.id.txtContador);
        Log.i("Principal - Quimo", " Texto dice: " + txtContador.getText().toString());
        // The counter is set before its watcher is attached, so this first value does not trigger
        // a preference write.
        txtContador.setText(pagina + "");
        txtContador.addTextChangedListener(new libro());
        customZoomView.setNumeroPag(pagina);

        btnBuscarPag = findViewById(R.id.btnBuscarPag);
        btnLupa = findViewById(R.id.btnLupa);
        btnBorrar = findViewById(R.id.btnBorrar);

        PadNumerico = findViewById(R.id.PadNumerico);
        PadNumerico.setVisibility(View.GONE);

        // Runs while every flag still holds its default false, so the lupa button is made visible
        // and slid in; the flags it sets to true are then overwritten with false just below.
        ReseteoBotones();
        isShowPadNumerico = false;
        isShowCaptura = false;
        isShowLupa = false;
        isShowBotonPlay = false;

        // A long press on the delete button clears the whole entry, while a short tap (Borrar)
        // removes one digit.
        btnBorrar.setOnLongClickListener(new ClearSearchLongClick());
    }

    public void CapturarPantalla(View v) {
        // If As has not run, bitmap is null and compress throws inside createImageFromBitmap; that
        // method catches it and returns null, so the counter is not incremented.
        try {
            if (createImageFromBitmap(bitmap) != null) {
                capturas +=1;
            }
        } catch (Exception e) {
            Log.i("Libro - Quimo","Error al capturar pantalla: \n"+e.toString());
        }
    }

    /**
     * Compresses to JPEG at quality 100 in memory first, then writes the bytes to a private file;
     * returns the file name on success or null on any exception.
     */
    public String createImageFromBitmap(Bitmap bitmap) {
        String fileName = "myImage";//no .png or .jpg needed
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            bitmap.compress(Bitmap.CompressFormat.JPEG, 100, bytes);
            // MODE_PRIVATE replaces any earlier "myImage" in the app's internal storage, so only
            // the latest capture is kept.
            // The stream is closed even when the write fails.
            try (FileOutputStream fo = openFileOutput(fileName, MODE_PRIVATE)) {
                fo.write(bytes.toByteArray());
            }
        } catch (Exception e) {
            e.printStackTrace();
            fileName = null;
        }
        return fileName;
    }

    /**
     * Closes the numeric pad and brings the lupa button back before acting on the entry; an empty
     * entry only closes the pad.
     */
    public void BuscarPagina(View view) {
        slideDown(PadNumerico,"PadNumerico", isShowLupa);
        slideUp(btnLupa,"btnLupa",isShowLupa);
        // The pad is closed now, so the next lupa tap opens it.
        isShowLupa=false;
        isShowPadNumerico=true;
        if (!edtxtBusqueda.getText().toString().equals("")) {
            int pagina;
            // The pad accepts at most eight digits, so parseInt stays within int range; for
            // example 150 becomes 112, 0 becomes 1 and 45 stays 45.
            if (Integer.parseInt(edtxtBusqueda.getText().toString()) >= maximolibro) {
                pagina = maximolibro;
            }else if (Integer.parseInt(edtxtBusqueda.getText().toString()) <= 0){
                pagina = 1;
            }else{
                pagina=Integer.parseInt(edtxtBusqueda.getText().toString());
                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt("num_pag", pagina);
                editor.apply();
                Log.i("Principal - Quimo","Al buscar pagina Editor de Preferencias guarda: "+ pagina);

                customZoomView.As("libro00" + pagina);
                Log.i("Principal - Quimo","Impresión  vistaPropia.As(stringBuilder.toString()); >>>>>" +"libro00" + pagina);
                customZoomView.setNumeroPag(pagina);
                txtContador.setText(String.valueOf(pagina));

                Log.i("Libro - Quimo", "Pagina: " + "libro00" + edtxtBusqueda.getText().toString());
                edtxtBusqueda.setText("");
            }

            // Every non-empty entry reaches this block, so clamped values such as 112 or 1 are
            // also saved, shown and put in the counter.
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("num_pag", pagina);
            editor.apply();
            Log.i("Principal - Quimo","Al buscar pagina Editor de Preferencias guarda: "+ pagina);

            customZoomView.As("libro00" + pagina);
            customZoomView.setNumeroPag(pagina);
            // Changing the counter also fires the text watcher, which saves the same page to
            // preferences again.
            txtContador.setText(String.valueOf(pagina));

            Log.i("Libro - Quimo", "Pagina: " + "libro00" + edtxtBusqueda.getText().toString());
            // Clearing the entry leaves the pad empty for the next search.
            edtxtBusqueda.setText("");
        }
    }

    /**
     * Calls this class's As and logs an error instead of propagating an exception from it.
     */
    public void AdaptarImagen(String imagen) {
        try{
            As(imagen);
        }
        catch (Exception e){
            Log.e("Libro - Quimo","Error al colocar imagen. Posiblemente es muy grande para ser manejada por android");
        }
    }

    public void As(String imagen){
        // Looks up the drawable by name; getIdentifier returns 0 when no drawable has that name.
        int resID = getResources().getIdentifier(imagen,"drawable",this.context.getPackageName());
        try {
            DisplayMetrics pantalla=getResources().getDisplayMetrics();
            vista = findViewById(R.id.customZoomView);
            int displayWidth=pantalla.widthPixels;
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The first decode reads only the image size without allocating pixels, so the sample
            // size can be chosen before the real decode.
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeResource(getResources(), resID, options);
            // Downsample images wider than the screen
            if (options.outWidth>displayWidth){
                // The sample size is the rounded width ratio; a 2160-pixel-wide page on a
                // 1080-pixel screen gives 2, so the bitmap is decoded at half width and height.
                options.inSampleSize = Math.round((float)options.outWidth/displayWidth);
            }
            options.inJustDecodeBounds = false;
            // The decoded bitmap is kept in the field so CapturarPantalla can save the page
            // currently shown.
            bitmap = BitmapFactory.decodeResource(getResources(), resID, options);
            vista.setImageBitmap(bitmap);
        }catch (Exception error){
            Log.e("VistaPropia","Error ID imagen: "+resID);
            Log.e("VistaPropia","Error context: "+this.context.getPackageName());
            Log.e("VistaPropia","Error redimensionando la imagen: " + error);
            Toast.makeText(this.context,"Codigo error redimension de imagen: "+error,Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Slides the lupa button in only when the lupa flag is false, then marks the lupa, play and
     * capture flags as true.
     */
    public void ReseteoBotones(){
        if(!isShowLupa){
            btnLupa.setVisibility(View.VISIBLE);
            slideUp(btnLupa,"btnLupa",isShowLupa);
        }
        isShowBotonPlay=true;
        isShowCaptura=true;
        isShowLupa=true;
    }

    public void onSlideViewBusqueda(View view) {
        Log.i("Libro - Quimo", "---ABRE METODO onSlideViewBusqueda");
        // When isShowLupa is true the pad slides away and the button reads "Buscar"; otherwise the
        // pad slides up, the lupa button slides away and the button reads "Cerrar". The flag is
        // flipped afterwards so the next tap does the opposite.
        if(isShowLupa){
            slideDown(PadNumerico,"PadNumerico",isShowLupa);
            btnBuscarPag.setText("Buscar");
        }else{
            btnBuscarPag.setText("Cerrar");
            slideUp(PadNumerico,"PadNumerico", isShowLupa);
            slideDown(btnLupa,"btnLupa",isShowLupa);
        }
        isShowLupa=!isShowLupa;
        Log.i("Libro - Quimo", "---CIERRE METODO onSlideViewBusqueda");
    }

    public void onSlideViewCaptura() {
        if(isShowLupa){
            slideDown(PadNumerico,"PadNumerico", isShowLupa);
            btnBuscarPag.setText("Buscar");
        }else{
            btnBuscarPag.setText("Cerrar");
            slideUp(PadNumerico,"PadNumerico", isShowLupa);
            slideDown(btnLupa,"btnLupa",isShowLupa);
        }
        // Unlike onSlideViewBusqueda, this sets the flag to true instead of flipping it, then
        // hides the lupa button entirely.
        isShowLupa=true;
        btnLupa.setVisibility(View.GONE);

        // If a search has run (BuscarPagina sets isShowPadNumerico), the pad is also hidden and
        // slid down.
        if(isShowPadNumerico){
            PadNumerico.setVisibility(View.GONE);
            slideDown(PadNumerico,"PadNumerico", isShowLupa);
        }
    }

    public void Borrar(View v) {
        if(!edtxtBusqueda.getText().toString().equals("")){
            // A one-digit entry becomes empty, so the action button turns back into "Cerrar"; a
            // longer entry loses only its last digit and stays searchable.
            if(edtxtBusqueda.getText().toString().length() == 1 ){
                edtxtBusqueda.setText("");
                btnBuscarPag.setText("Cerrar");
            }else{
                edtxtBusqueda.setText(edtxtBusqueda.getText().toString().substring(0,edtxtBusqueda.getText().toString().length()-1));
                btnBuscarPag.setText("Buscar");
            }
        }
    }

    class ClearSearchLongClick implements View.OnLongClickListener{
        @Override
        public boolean onLongClick(View v) {
            edtxtBusqueda.setText("");
            // Returning true consumes the long press, so the short-tap handler Borrar does not run
            // as well.
            return true;
        }
    }

    public void btn0(View v){
        // Each digit button appends its digit only while the entry is shorter than eight
        // characters, then sets the action button to "Buscar".
        if(edtxtBusqueda.getText().toString().length() < 8){
            edtxtBusqueda.setText(edtxtBusqueda.getText().toString() + "0");
            btnBuscarPag.setText("Buscar");
        }
    }

    public void btn1(View v){
        if(edtxtBusqueda.getText().toString().length() < 8){
            edtxtBusqueda.setText(edtxtBusqueda.getText().toString() + "1");
            btnBuscarPag.setText("Buscar");
        }
    }

    public void btn2(View v){
        if(edtxtBusqueda.getText().toString().length() < 8){
            edtxtBusqueda.setText(edtxtBusqueda.getText().toString() + "2");
            btnBuscarPag.setText("Buscar");
        }
    }
    public void btn3(View v){
        if(edtxtBusqueda.getText().toString().length() < 8){
            edtxtBusqueda.setText(edtxtBusqueda.getText().toString() + "3");
            btnBuscarPag.setText("Buscar");
        }
    }

    public void btn4(View v){
        if(edtxtBusqueda.getText().toString().length() < 8){
            edtxtBusqueda.setText(edtxtBusqueda.getText().toString() + "4");
            btnBuscarPag.setText("Buscar");
        }
    }
    public void btn5(View v){
        if(edtxtBusqueda.getText().toString().length() < 8){
            edtxtBusqueda.setText(edtxtBusqueda.getText().toString() + "5");
            btnBuscarPag.setText("Buscar");
        }
    }
    public void btn6(View v){
        if(edtxtBusqueda.getText().toString().length() < 8){
            edtxtBusqueda.setText(edtxtBusqueda.getText().toString() + "6");
            btnBuscarPag.setText("Buscar");
        }
    }

    public void btn7(View v){
        if(edtxtBusqueda.getText().toString().length() < 8){
            edtxtBusqueda.setText(edtxtBusqueda.getText().toString() + "7");
            btnBuscarPag.setText("Buscar");
        }
    }

    public void btn8(View v){
        if(edtxtBusqueda.getText().toString().length() < 8){
            edtxtBusqueda.setText(edtxtBusqueda.getText().toString() + "8");
            btnBuscarPag.setText("Buscar");
        }
    }
    public void btn9(View v){
        if(edtxtBusqueda.getText().toString().length() < 8){
            edtxtBusqueda.setText(edtxtBusqueda.getText().toString() + "9");
            btnBuscarPag.setText("Buscar");
        }
    }

    /**
     * Makes the view visible, then animates it from one view-height below its place up to its
     * place over 500 ms; fillAfter keeps the final position. The name and flag arguments are only
     * logged.
     */
    public void slideUp(View view,String cosa,boolean lupaVisible){
        Log.i("Libro - Quimo", "---ABRE METODO slideUp");
        view.setVisibility(View.VISIBLE);
        Log.i("Libro - Quimo", "SlideUP " + cosa + " y lupa: " + lupaVisible);
        TranslateAnimation animate = new TranslateAnimation(0, 0,
                view.getHeight(), 0);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        Log.i("Libro - Quimo", "---CIERRA METODO slideUp");
    }

    /**
     * Moves the view down by its own height over 500 ms and keeps it there through fillAfter; its
     * visibility is not changed.
     */
    public void slideDown(View view,String cosa,boolean lupaVisible){
        Log.i("Libro - Quimo", "---ABRE METODO slideDown");
        TranslateAnimation animate = new TranslateAnimation(
                0,
                0,
                0,
                view.getHeight());
        Log.i("Libro - Quimo", "SlideDOWN " + cosa + " y lupa: " + lupaVisible);
        animate.setDuration(500);
        animate.setFillAfter(true);
        view.startAnimation(animate);
        Log.i("Libro - Quimo", "---CIERRA METODO slideDown");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        Log.i("Libro - Quimo", "Ha presionado onBackPressed");
        // System.exit ends the whole process rather than only this activity.
        System.exit(0);
        finish();
    }

    /**
     * Persists the counter page whenever txtContador's text changes, including changes made by
     * BuscarPagina.
     */
    class libro  implements TextWatcher{
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            Log.i("Principal - Quimo","TEXTO HA CAMBIADO A: "+txtContador.getText().toString());
            // Parses the counter text directly, so any change that leaves non-numeric or empty
            // text makes parseInt throw.
            var_num_pag = Integer.parseInt(txtContador.getText().toString());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt("num_pag", var_num_pag);
            editor.apply();
        }

        @Override
        public void afterTextChanged(Editable s) {

        }
    }
}
