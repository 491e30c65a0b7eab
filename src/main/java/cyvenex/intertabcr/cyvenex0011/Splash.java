/*
 * Decides which screen to open at launch from the "MisPreferencias" shared preferences and, when
 * online, refreshes the stored license-expiry verdict. onCreate routes a never-activated install
 * (flag 0) to Activacion and a stored expired flag to Caducada. Otherwise it pings a public host:
 * offline goes straight to Libro, online starts the inner task. The task reads the expiry date for
 * the stored serial and the server's current date, compares them, and writes "esta_caducada" back
 * to the same preferences. Libro then opens regardless, so a new verdict only takes effect on the
 * next launch, when onCreate reads that flag.
 */
package cyvenex.intertabcr.cyvenex0011;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Splash extends Activity {
    protected int _controlTime = 100;
    protected int _splashTime = 3000;
    SharedPreferences prefs;

    int contador_intentos_conexion = 0;
    /**
     * Copy of the "aplicacion_activada" preference, 0 when the key is absent; onCreate acts only
     * on 1 (license path) and 0 (Activacion), so any other stored value leaves the splash layout
     * showing with no navigation.
     */
    int var_aplicacion_activada = 0;
    String var_correo = "";
    String var_clave = "";
    String dia_activacion = "";
    int var_primeravez = 0;
    public long var_tamanolibro = 0;

    String serial_num = "";
    String var_correo_temp = "";
    boolean intentaCaducar = true;
    boolean esta_activada = false;
    /**
     * Set by the background task on its worker thread and persisted under "esta_caducada"; the
     * field itself is not read again in this activity.
     */
    boolean esta_caducada = false;
    boolean continuar = false;
    boolean tengo_la_info = false;
    protected boolean _active = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The title feature has to be requested before setContentView, otherwise Android throws
        // when the window feature is changed after content is set.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_splash);

        Log.i("Splash - Dev", "----------------- SPLASH -----------------");
        prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
        var_aplicacion_activada = prefs.getInt("aplicacion_activada", 0);
        Log.i("Splash - Dev", "Inicio leyendo getpreferences: " + var_aplicacion_activada);

        Log.i("Splash - Dev", "Inicio leyendo getpreferences: getpreferences var_aplicacion_activada: " + var_aplicacion_activada);
        if (var_aplicacion_activada == 1) {
            prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
            // Verdict stored by an earlier run's task; defaults to false, so a first online launch
            // always reaches the network check.
            boolean esta_caducada_ya = prefs.getBoolean("esta_caducada", false);
            Log.i("Splash - Dev", "esta_caducada_ya: " + esta_caducada_ya);
            // An expired license goes straight to Caducada without any network access, so only the
            // stored flag can release it.
            if (esta_caducada_ya==true){
                final Intent caduc = new Intent(getApplicationContext(), Caducada.class);
                startActivity(caduc);
            }else{
                SharedPreferences prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                // Each getString returns its second argument when the key has never been written.
                var_clave = prefs.getString("licencia", "correo");
                var_correo = prefs.getString("email", "licencia");
                dia_activacion = prefs.getString("activacion", "dia_activacion");

                // Only whether a key exists is logged; the key itself is masked.
                Log.i("Splash - Dev", "var_clave: " + (var_clave.isEmpty() ? "" : "****"));
                Log.i("Splash - Dev", "var_correo: " + var_correo);
                Log.i("Splash - Dev", "dia_activacion: " + dia_activacion);

                boolean isconected = false;
                try{
                    // Runs the system ping once; exit status 0 means a reply came back. waitFor
                    // blocks the calling thread until ping ends, and any exception (process not
                    // started, interrupted) leaves isconected false, treated as offline.
                    isconected =(Runtime.getRuntime().exec("ping -c 1 www.google.com").waitFor() == 0);
                } catch(Exception e){
                    e.printStackTrace();
                }
                if (isconected == false) {
                    // Offline launches skip the expiry refresh; the stored flag was already
                    // checked false above, so the book opens.
                    final Intent camb = new Intent(Splash.this.getApplicationContext(), Libro.class);
                    startActivity(camb);
                    Log.i("Splash - Dev", "no hay internet");
                } else {
                    if (isconected == true) {
                        Log.i("Splash - Dev", "Si existe conexion a internet");
                        MiTareaAsincronaDialog tarea1 = new MiTareaAsincronaDialog();
                        Log.i("Splash - Dev", "Iniciar Hilo");
                        // The stored "licencia" value is appended as the serial query parameter
                        // exactly as stored; the task fetches this URL first.
                        tarea1.execute("http://appservice.example/ws/obtener_diacaducidad_por_serial.php?serial=" + var_clave);

                    }
                }
            }
        }else{
            // Only an explicit 0 opens activation; together with the == 1 branch this leaves other
            // values unhandled.
            if (var_aplicacion_activada == 0) {
                final Intent camb = new Intent(getApplicationContext(), Activacion.class);
                startActivity(camb);
            }
        }
    }

    /**
     * Worker for the online license check: doInBackground does both HTTP requests and the date
     * comparison off the main thread, and onPostExecute moves on to Libro on the main thread.
     */
    private class MiTareaAsincronaDialog extends AsyncTask<String, Integer, Boolean> {
        /**
         * Makes two sequential GETs, slices yyyy-MM-dd fields from both answers, sets
         * esta_caducada and commits it. Any caught exception skips the rest of the try, including
         * the commit, so the previously stored verdict stays.
         */
        @Override
        protected Boolean doInBackground(String... params) {
            HttpURLConnection connection = null;
            BufferedReader reader = null;

            JSONObject json;

            try {
                Log.i("Splash - Dev", "Ingreso a ObtenerWebService");
                String URL1 = params[0];
                Log.i("Splash - Dev", "Ingreso a TRY");
                URL url = new URL(URL1);
                Log.i("Splash - Dev", "URL" + ": " + URL1 + "");
                connection = (HttpURLConnection) url.openConnection();
                connection.connect();// établir la connexion
                // HttpURLConnection throws IOException here for error statuses, which lands in the
                // IOException catch below.
                InputStream stream = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream));
                StringBuffer buffer = new StringBuffer();
                String line = "";
                // readLine drops line terminators; "\n" is re-added, and the JSON parser ignores
                // the whitespace.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line + "\n");
                    Log.d("Splash: - Dev ", "> " + line);
                    Log.i("Splash - Dev", "Ingreso a While correcto");
                }
                Log.i("Splash - Dev", "Buffer es: " + buffer.toString());
                json = new JSONObject(buffer.toString());
                // The value is discarded; the call only makes a missing "estado" key throw
                // JSONException and abort the check.
                json.getString("estado");
                String datos = json.getString("datos");

                Log.i("Splash - Dev", "Fecha caducidad es: " + datos);


                // The first connection and reader are closed here because both variables are
                // reassigned for the second request, so finally only sees the second pair unless
                // this one failed.
                if (connection != null) {
                    Log.i("Activacion - Dev", "Conexion a punto de cerrarse");
                    connection.disconnect();
                }
                try {
                    reader.close();
                } catch (final IOException e) {
                    Log.i("Activacion - Dev", "Error al cerrer Reader");
                    e.printStackTrace();
                }
                ///BUSCAR DIA ACTUAL
                ////////////////////////////
                Log.i("Splash - Dev", "Ingreso a SABER FECHA ACTUAL");
                // The current date comes from the server rather than the device clock, so changing
                // the phone's date does not alter the comparison.
                String URL2 = "http://appservice.example/ws/saber_fecha.php?dias=";//GET
                URL url1 = new URL(URL2);
                Log.i("Splash - Dev", "URL" + ": " + URL2 + "");
                connection = (HttpURLConnection) url1.openConnection();
                connection.connect();// établir la connexion
                InputStream stream1 = connection.getInputStream();
                reader = new BufferedReader(new InputStreamReader(stream1));
                StringBuffer buffer1 = new StringBuffer();
                String line1 = "";
                while ((line1 = reader.readLine()) != null) {
                    buffer1.append(line1 + "\n");
                    Log.d("Splash: - Dev ", "> " + line1);
                    Log.i("Splash - Dev", "Ingreso a While2 correcto");
                }
                Log.i("Splash - Dev", "Buffer es: " + buffer1.toString());
                json = new JSONObject(buffer1.toString());
                // This local is separate from the field of the same name; it holds the server's
                // "caducidad" value, used as today's date.
                String dia_activacion = json.getString("caducidad");

                Log.i("Splash - Dev", "FECHA ACTUAL: " + dia_activacion);


                //fin de saber fecha de hoy

                Log.i("Splash - Dev", "Dia de hoy es: " + dia_activacion);
                Log.i("Splash - Dev", "Dia de vencimiento es: " + datos);

                ////RECORTAR CADENA
                //fecha actual
                int inicio_dia_hoy = 0;
                int fin_dia_hoy = 10;
                // Both strings are assumed to begin with yyyy-MM-dd. A value shorter than 10
                // characters throws StringIndexOutOfBoundsException, which none of the catch
                // clauses below handle.
                String sCadena_dia_hoy = dia_activacion.substring(inicio_dia_hoy, fin_dia_hoy);

                //caducidad
                int inicio_caducidad = 0;
                int fin_caducidad = 10;
                String sCadena_caducidad = datos.substring(inicio_caducidad, fin_caducidad);


                Log.i("Splash - Dev", "Dia de hoy recortado: " + sCadena_dia_hoy);
                Log.i("Splash - Dev", "Dia de vencimiento recortado: " + sCadena_caducidad);


                ///recortar fecha actual para POSTERIORMENTE hacer varios compare
                //dividir fecha actual en 3 partes:DIA MES ANNO
                int inicio_fechaactual_dia = 8;
                int fin_fechaactual_dia = 10;
                // Fixed offsets: year 0–3, month 5–6, day 8–9; the separators at indexes 4 and 7
                // are skipped.
                String sCadena_fechaactual_dia = sCadena_dia_hoy.substring(inicio_fechaactual_dia, fin_fechaactual_dia);
                Log.i("Splash - Dev", "Activacion DIA: " + sCadena_fechaactual_dia);

                int inicio_fechaactual_mes = 5;
                int fin_fechaactual_mes = 7;
                String sCadena_fechaactual_mes = sCadena_dia_hoy.substring(inicio_fechaactual_mes, fin_fechaactual_mes);
                Log.i("Splash - Dev", "Activacion MES: " + sCadena_fechaactual_mes);

                int inicio_fechaactual_anno = 0;
                int fin_fechaactual_anno = 4;
                String sCadena_fechaactual_anno = sCadena_dia_hoy.substring(inicio_fechaactual_anno, fin_fechaactual_anno);
                Log.i("Splash - Dev", "Activacion AÑO: " + sCadena_fechaactual_anno);


                //dividir fecha caducidad en 3 partes: DIA MES AÑO
                int inicio_caducidad_dia = 8;
                int fin_caducidad_dia = 10;
                String sCadena_caducidad_dia = sCadena_caducidad.substring(inicio_caducidad_dia, fin_caducidad_dia);
                Log.i("Splash - Dev", "Caducidad DIA: " + sCadena_caducidad_dia);

                int inicio_caducidad_mes = 5;
                int fin_caducidad_mes = 7;
                String sCadena_caducidad_mes = sCadena_caducidad.substring(inicio_caducidad_mes, fin_caducidad_mes);
                Log.i("Splash - Dev", "Caducidad MES: " + sCadena_caducidad_mes);

                int inicio_caducidad_anno = 0;
                int fin_caducidad_anno = 4;
                String sCadena_caducidad_anno = sCadena_caducidad.substring(inicio_caducidad_anno, fin_caducidad_anno);
                Log.i("Splash - Dev", "Caducidad AÑO: " + sCadena_caducidad_anno);


                //convertir String to Int
                //fecha actual
                int fechaactual_anno = Integer.parseInt(sCadena_fechaactual_anno);
                int fechaactual_mes = Integer.parseInt(sCadena_fechaactual_mes);
                int fechaactual_dia = Integer.parseInt(sCadena_fechaactual_dia);
                //fecha caducidad
                int caducidad_anno = Integer.parseInt(sCadena_caducidad_anno);
                int caducidad_mes = Integer.parseInt(sCadena_caducidad_mes);
                int caducidad_dia = Integer.parseInt(sCadena_caducidad_dia);

                //inicio comparacion DIAS
                if (fechaactual_anno > caducidad_anno) {
                    Log.i("Splash - Dev", "año actual es mayor al año de caducidad");
                    esta_caducada = true;
                } else {
                    if ((fechaactual_anno == caducidad_anno) && (fechaactual_mes > caducidad_mes)) {
                        Log.i("Splash - Dev", "estamos en el mismo año que caduca, pero el mes actual es mayor al mes de caducidad");
                        esta_caducada = true;
                    } else {
                        if ((fechaactual_anno == caducidad_anno) && (fechaactual_mes == caducidad_mes) && (fechaactual_dia > caducidad_dia)) {
                            Log.i("Splash - Dev", "Mismo año, mismo mes pero el dia actual es mayor al dia de caducidad");
                            esta_caducada = true;
                        } else {
                            Log.i("Splash - Dev", "Esta activa aun no llega o pasa de la fecha");
                            esta_caducada = false;
                        }
                    }
                }
                //FIN comparacion DIAS
                Log.i("Splash - Dev", "esta_caducada finalmente queda asi: " + esta_caducada);
/////////////////CUANTOS DIAS LE QUEDAN
                int annos_quedan = caducidad_anno - fechaactual_anno;
                int meses_quedan = caducidad_mes - fechaactual_mes;
                int dias_quedan = caducidad_dia - fechaactual_dia;
                Log.i("Splash - Dev", "Quedan: " + dias_quedan + " dias, " + meses_quedan + " meses, " + annos_quedan + " años");

                // commit writes synchronously, which is acceptable on this worker thread; onCreate
                // reads the flag on the next launch.
                SharedPreferences prefs = getSharedPreferences("MisPreferencias", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("esta_caducada", esta_caducada);
                editor.commit();

            } catch (MalformedURLException e) {
                e.printStackTrace();
                Log.i("Splash - Dev", "Error 1.2 es: " + e.toString());
            } catch (IOException e) {
                e.printStackTrace();
                Log.i("Splash - Dev", "Error 2.2 es: " + e.toString());

            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                if (connection != null) {
                    Log.i("Splash - Dev", "Cierre final de la conexion");
                    connection.disconnect();
                }
                if (reader != null) {
                    try {
                        Log.i("Splash - Dev", "Cerrando ultimo Reader");
                        reader.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            Log.i("Splash - Dev", "Haciendo Return de doInBackground");
            // Also reached after each caught exception, so a failed check still reports true and
            // the book opens.
            return true;
        }

        /**
         * doInBackground never calls publishProgress, so this log never comes from this task.
         */
        @Override
        protected void onProgressUpdate(Integer... values) {
            Log.i("Splash - Dev", "onProgressUpdate(Integer...");
        }

        @Override
        protected void onPreExecute() {
            Log.i("Splash - Dev", "onPreExecute()");
        }

        @Override
        protected void onPostExecute(Boolean result) {
            Log.i("Splash - Dev", "onPostExecute(Boolean result)");
            if (result) {
                final Intent camb = new Intent(getApplicationContext(), Libro.class);
                startActivity(camb);
            }
        }

        @Override
        protected void onCancelled() {
            Log.i("Splash - Dev", "onCancelled()");
        }
    }

}
