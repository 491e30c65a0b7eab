/*
 * Activates a license for this book level. The user enters a license code and an email, which are
 * saved to shared preferences, and then a background task queries the license web service. If the
 * license's nivel_libro matches this app's level and fue_activada is "n", the task fetches the
 * student's day count and asks a date service for the expiry that many days ahead. It then posts
 * the activation data as JSON to an update endpoint, and a 200 reply stores aplicacion_activada =
 * 1. A true task result opens Libro, and the button stays disabled while the task runs.
 */
package cyvenex.intertabcr.cyvenex0011;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

public class Activacion extends Activity {

	/**
	 * Emptied to spaces in onCreate and filled by the background task when the license is reported
	 * as already activated.
	 */
	TextView txtv_error;

	/**
	 * Compared by exact string equality with the server's nivel_libro, so a reply of "07" would
	 * not match "7".
	 */
	String nivel_de_este_libro = "7"; // nivel del libro de esta aplicación

	/**
	 * Written on the worker thread and returned as the task result; it only becomes true inside
	 * the database update step, after the response code has been read.
	 */
	boolean se_activo = false;
	
	EditText edtxt_codigo;
	EditText edtxt_correo;

	/**
	 * Both values are filled in Comprobar before the task starts, and the task reads them to build
	 * query URLs and the JSON body.
	 */
	String var_clave = "";
	String var_correo = "";
	Button btn_activar;

	@SuppressWarnings("unused")
	private ProgressBar pbarProgreso;

	/**
	 * Each press creates a new task, because an AsyncTask instance can be executed only once.
	 */
	private  MiTareaAsincronaDialog tarea1;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_activacion);
		Log.i("Activacion - Mauro", "------- Iniciado Activacion -------");

		edtxt_codigo = findViewById(R.id.edtxt_codigo);
		edtxt_correo = findViewById(R.id.edtxt_correo);
		txtv_error = findViewById(R.id.txtv_error);
		txtv_error.setText("  ");

		btn_activar = findViewById(R.id.btn_activar);
	}

	/**
	 * Takes a View so it can act as a click handler. Only the email is validated, so an empty code
	 * is still saved and sent. The preferences are written before any network call, so they keep
	 * the entered values even when activation later fails.
	 */
	public void Comprobar (View view){
		if (checkEmail()){

			var_clave = edtxt_codigo.getText().toString();
			var_correo = edtxt_correo.getText().toString();

			SharedPreferences SP = this.getSharedPreferences("MisPreferencias",0);
			SharedPreferences.Editor editor = SP.edit();
			editor.putString("email", var_correo);
			editor.putString("licencia", var_clave);
			// commit() writes synchronously on the UI thread, so the values are stored before the
			// task is started.
			editor.commit();

			// Disabling before execute stops repeated presses from starting parallel activations;
			// the task re-enables the button only on its rejection paths and on cancellation.
			btn_activar.setEnabled(false);
			tarea1 = new MiTareaAsincronaDialog();
			Log.i("Activacion - Mauro", "Iniciar Hilo");
			// Uri.encode escapes the code so that characters such as '&' or spaces cannot break
			// the query string.
			tarea1.execute("http://licencias.example/ws/obtener_datos_licencia.php?licencia="+Uri.encode(var_clave));
		}
		else{
			Toast.makeText(this, "Debe escribir un correo válido", Toast.LENGTH_LONG).show();
		}
	}

	private boolean checkEmail() {
		String var_mail = edtxt_correo.getText().toString().trim();
		if (var_mail.isEmpty() || !isValidEmail(var_mail)) {
			return false;
		}
		return true;
	}

	private static boolean isValidEmail(String email) {
		return !TextUtils.isEmpty(email)
				&& android.util.Patterns.EMAIL_ADDRESS.matcher(email)
						.matches();
	}

	private void tareaLarga() {
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {}
	}	



	/**
	 * Runs the chain of HTTP calls off the UI thread, and its Boolean result decides in
	 * onPostExecute whether to navigate.
	 */
	private class MiTareaAsincronaDialog extends AsyncTask<String,Integer,Boolean> {


		@Override
		protected Boolean doInBackground(String... params) {

			URL urlToRequest = null;
			HttpURLConnection urlConnection=null;

			BufferedReader reader= null;

			try {

				//--- CONSULTAR DATOS DE LA LICENCIA
				Log.i("Activacion - Mauro", "Ingreso a ObtenerWebService");
				// params[0] is the license lookup URL built in Comprobar.
				String url_webservice = params[0];
				Log.i("Activacion - Mauro", "Ingreso a TRY");
				urlToRequest = new URL(url_webservice);
				Log.i("Activacion - Mauro", "URL: "+url_webservice);
				urlConnection = (HttpURLConnection) urlToRequest.openConnection();
				urlConnection.connect();

				InputStream inputStream = urlConnection.getInputStream();
				reader = new BufferedReader(new InputStreamReader(inputStream));

				StringBuffer buffer = new StringBuffer();
				// Reads the whole body line by line, appending a newline after each line, because
				// JSONObject needs the complete text to parse.
				while (true) {
					String line = reader.readLine();

					if (line != null) {

						buffer.append(line + "\n");
						Log.d("Response: - Mauro ", "> " + line);
						Log.i("Activacion - Mauro", "Ingreso a While correcto");
					}
					else{
						break;
					}
				}
				Log.i("Activacion - Mauro", "Buffer es: "+ buffer.toString());
				// getString throws JSONException when a key is absent, so calls whose results are
				// discarded still work as presence checks. A missing key jumps to the outer catch,
				// and the task returns false.
				JSONObject jsObj = new JSONObject(buffer.toString());
				jsObj.getString("id_serie");
				jsObj.getString("serial");
				String nivel_libro = jsObj.getString("nivel_libro");
				String fue_activada = jsObj.getString("fue_activada");
				jsObj.getString("fecha_activacion");
				Log.i("Activacion - Mauro", "Tomado nivel libro: "+nivel_libro);
				Log.i("Activacion - Mauro", "Tomado fue activada: "+fue_activada);


				if ( fue_activada == "null" ) {
					se_activo = false;
					// Views may only be touched on the UI thread, so every widget change from
					// doInBackground goes through runOnUiThread.
					runOnUiThread(() -> btn_activar.setEnabled(true));
				}
				else if (fue_activada == "1") {
					Log.i("Activacion - Mauro", "Esta licencia ya esta activada");
					runOnUiThread(() -> txtv_error.setText("Esta licencia ya esta activada"));
					se_activo = false;
					runOnUiThread(() -> btn_activar.setEnabled(true));
				}
				else {
					// Activation proceeds only when the level matches and the flag equals "n". Any
					// other flag value with a matching level falls through and leaves se_activo
					// false.
					if (nivel_libro.equals(nivel_de_este_libro)) {
						//es el mismo nivel
						if (fue_activada.equals("n")) {
							Log.i("Activacion - Mauro", "-- Inicio a activar la licencia");

							// The first connection and reader are closed before the variables are
							// reused, so the finally block only has to release the most recent
							// ones.
							if (urlConnection != null) {
								urlConnection.disconnect();
							}
							try {
								reader.close();
							} catch (IOException e) {
								Log.i("Activacion - Mauro", "Error al cerrer Reader");
								e.printStackTrace();
							}

							//--- OBTENER DIAS DEL ALUMNO
							url_webservice = "http://licencias.example/ws/obtener_alumno_por_id.php?serial="+Uri.encode(var_clave);

							urlToRequest = new URL(url_webservice);
							Log.i("Activacion - Mauro", "URL: "+url_webservice);
							urlConnection = (HttpURLConnection) urlToRequest.openConnection();
							urlConnection.connect();

							inputStream = urlConnection.getInputStream();
							reader = new BufferedReader(new InputStreamReader(inputStream));

							buffer = new StringBuffer();
							while (true) {
								String line = reader.readLine();

								if (line != null) {

									buffer.append(line + "\n");
									Log.d("Response: - Mauro ", "> " + line);
									Log.i("Activacion - Mauro", "Ingreso a While correcto");
								}
								else{
									break;
								}
							}
							Log.i("Activacion - Mauro", "Buffer es: "+ buffer.toString());
							jsObj = new JSONObject(buffer.toString());
							jsObj.getString("estado");
							jsObj.getString("datos");
							// dias is inserted verbatim into the date query further down.
							String dias = jsObj.getString("dias");
							jsObj.getString("caducidad");
							Log.i("Activacion - Mauro", "Tomado dias: "+dias);

							if (urlConnection != null) {
								Log.i("Activacion - Mauro", "Conexion a punto de cerrarse");
								urlConnection.disconnect();
							}

							try {
								reader.close();
							} catch (IOException e) {
								Log.i("Activacion - Mauro", "Error al cerrer Reader");
								e.printStackTrace();
							}

							//--- OBTENER FECHA ACTUAL
							Log.i("Activacion - Mauro", "Ingreso a SABER FECHA ACTUAL");
							// Queries the date service with an empty dias value and reads the
							// reply's caducidad field into dia_activacion.
							url_webservice = "http://licencias.example/ws/saber_fecha.php?dias=";
							urlToRequest = new URL(url_webservice);
							Log.i("Activacion - Mauro", "URL: "+url_webservice);
							urlConnection = (HttpURLConnection) urlToRequest.openConnection();
							urlConnection.connect();
							InputStream inputStream_1 = urlConnection.getInputStream();
							reader = new BufferedReader(new InputStreamReader(inputStream_1));

							buffer = new StringBuffer();
							while (true) {
								String line = reader.readLine();

								if (line != null) {

									buffer.append(line + "\n");
									Log.d("Response: - Mauro ", "> " + line);
									Log.i("Activacion - Mauro", "Ingreso a While correcto");
								}
								else{
									break;
								}
							}
							Log.i("Activacion - Mauro", "Buffer es: "+ buffer.toString());
							jsObj = new JSONObject(buffer.toString());
							String dia_activacion = jsObj.getString("caducidad");
							Log.i("Activacion - Mauro", "FECHA ACTUAL: "+dia_activacion);

							if (urlConnection != null) {
								Log.i("Activacion - Mauro", "Conexion a punto de cerrarse");
								urlConnection.disconnect();
							}
							try {
								reader.close();
							} catch (IOException e) {
								Log.i("Activacion - Mauro", "Error al cerrer Reader");
								e.printStackTrace();
							}

							//--- OBTENER FECHA CADUCIDAD Y ACTUALIZAR BD
							Log.i("Activacion - Mauro", "Ingreso a TRY");
							// Example: with dias "30" the URL ends in ?dias=30, and the reply's
							// caducidad becomes the expiry date that is sent in the update.
							url_webservice = "http://licencias.example/ws/saber_fecha.php?dias="+dias;
							urlToRequest = new URL(url_webservice);

							Log.i("Activacion - Mauro", "URL: "+url_webservice);
							urlConnection = (HttpURLConnection) urlToRequest.openConnection();
							urlConnection.connect();
							inputStream = urlConnection.getInputStream();
							reader = new BufferedReader(new InputStreamReader(inputStream));

							buffer = new StringBuffer();
							while (true) {
								String line = reader.readLine();

								if (line != null) {

									buffer.append(line + "\n");
									Log.d("Response: - Mauro ", "> " + line);
									Log.i("Activacion - Mauro", "Ingreso a While correcto");
								}
								else{
									break;
								}
							}
							Log.i("Activacion - Mauro", "Buffer es: "+ buffer.toString());
							jsObj = new JSONObject(buffer.toString());
							String dia_caducidad = jsObj.getString("caducidad");
							Log.i("Activacion - Mauro", "Tomado caducidad: "+dia_caducidad);

							if (urlConnection != null) {
								Log.i("Activacion - Mauro", "Conexion a punto de cerrarse");
								urlConnection.disconnect();
							}
							try {
								reader.close();
							} catch (IOException e) {
								Log.i("Activacion - Mauro", "Error al cerrer Reader");
								e.printStackTrace();
							}


							//--------- ACTUALIZAR DATOS EN LA BD --------
							try {
								String url = "http://licencias.example/ws/actualizar_alumno.php";

								Log.i("Activacion - Mauro", "URL: "+url);
								// Uses its own variable rather than urlConnection, so the outer
								// finally never disconnects this connection.
								HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();

								conn.setDoInput(true);
								conn.setDoOutput(true);
								conn.setUseCaches(false);

								conn.setRequestProperty("Content-Type", "application/json");
								conn.setRequestProperty("Accept", "application/json");

								conn.connect();


								JSONObject jsonVar = new JSONObject();
								// With a dia_caducidad value D, the body is
								// {"fue_activada":1,"fecha_caducidad":D,"fecha_caducidad_final":D,"esta_caducada":0,"correo_user":email,"serial":code}.
								jsonVar.put("fue_activada", 1); //1 porque está activa
								jsonVar.put("fecha_caducidad", dia_caducidad);
								jsonVar.put("fecha_caducidad_final", dia_caducidad);
								// por ahora no tiene caducidad
								jsonVar.put("esta_caducada", 0);
								jsonVar.put("correo_user", var_correo);
								jsonVar.put("serial", var_clave);

								Log.i("Activacion - Mauro", "Insertados datos de activacion");

								// The body is written as UTF-8 to match the JSON content type, and
								// it must be flushed and closed before the response code is read.
								BufferedWriter wr = new BufferedWriter(new OutputStreamWriter(conn.getOutputStream(), "UTF-8"));
								wr.write(jsonVar.toString());
								wr.flush();
								wr.close();

								// getResponseCode blocks until the server answers.
								int resultconection = conn.getResponseCode();
								StringBuilder sb = new StringBuilder();

								Log.i("Activacion - Mauro", "Resultado de conexion: "+resultconection);
								se_activo = true;

								// Only a 200 reply stores aplicacion_activada = 1 in the same
								// preferences file that Comprobar used.
								if (resultconection == 200) {		
									Log.i("Activacion - Mauro", "Conexion correcta al insertar licencia");
									SharedPreferences SP = Activacion.this.getSharedPreferences("MisPreferencias",0);
									SharedPreferences.Editor editor = SP.edit();
									editor.putInt("aplicacion_activada", 1);
									editor.commit();
									Log.i("Activacion - Mauro", "Se guarda activacion en 1");

									BufferedReader br = new BufferedReader(new InputStreamReader(conn.getInputStream()));


								}
							} catch (IOException | JSONException e) {
								e.printStackTrace();
								Log.i("Activacion - Mauro", "ERROR - Entra en catch: No se pudo guardar los datos.");
								Log.i("Activacion - Mauro", "ERROR: " + e.toString());

							}
						}
					}
					else{
						Log.i("Activacion - Mauro", "Esta licencia no pertenece a este libro");
						se_activo = false;
						runOnUiThread(() -> btn_activar.setEnabled(true));
					}
				}

			}catch (MalformedURLException e) {
				e.printStackTrace();
				Log.i("Activacion - Mauro", "Error 1.2 es: "+e.toString());
			}catch (IOException e) {
				e.printStackTrace();
				Log.i("Activacion - Mauro", "Error 2.2 es: "+e.toString());
			}catch (JSONException e) {
				e.printStackTrace();
			}finally {

				// Releases whichever connection and reader were opened last; the earlier ones were
				// closed inline between steps.
				if (urlConnection != null) {
					Log.i("Activacion - Mauro", "Cierre final de la conexion");
					urlConnection.disconnect();
				}
				if (reader != null) {
					try {
						Log.i("Activacion - Mauro", "Cerrando ultimo Reader");
						reader.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}

			Log.i("Activacion - Mauro", "Haciendo Return de doInBackground");
			// se_activo is passed to onPostExecute on the UI thread.
			return se_activo;
		}

		@Override
		protected void onProgressUpdate(Integer... valores) {
			Log.i("Activacion - Mauro", "onProgressUpdate(Integer...");
		} 

		@Override
		protected void onPreExecute() {
			Log.i("Activacion - Mauro", "onPreExecute()");
		} 

		@Override
		protected void onPostExecute(Boolean result) {Log.i("Activacion - Mauro", "onPostExecute(Boolean result)");
		// A false result does nothing here, so any error message or button state has to be set
		// earlier in doInBackground.
		if (result) {
			Log.i("Activacion - Mauro", "Tarea finalizada!");

			Intent camb = new Intent(getApplicationContext(), Libro.class);
			startActivity(camb);
		}

		} 

		@Override
		protected void onCancelled() {Log.i("Activacion - Mauro", "onCancelled()");
		// onCancelled runs on the UI thread, so the button can be enabled directly without
		// runOnUiThread.
		btn_activar.setEnabled(true);
		} 
	}

}
