/*
 * Runs one HTTP POST per call in the background and hands the response text to a caller-supplied
 * listener. The outer class holds the shared settings: target URL, optional context and
 * progress-dialog flag, a caller tag and the listener. The inner task reads those settings while
 * it runs. realizarConexion builds a task from the current URL and parameters and starts it. The
 * task sends the parameters form-encoded as UTF-8 and returns the body, or "error" on any failure.
 * On completion it closes the dialog and reports the caller tag with the result.
 */
package com.dorrovio.sps.spsutil;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HTTP;
import org.apache.http.util.EntityUtils;

public class Connexion {
    /**
     * An AsyncTask subclass whose constructor captures the parameters and URL while every other
     * setting is read from the enclosing Connexion instance. Setters called after the task starts
     * therefore still affect how it reports back.
     */
    @SuppressLint("NewApi")
	private class AsyncHttpPost extends AsyncTask<String, Void, String> {
        private List<NameValuePair> parametros;
        /**
         * The constructor always overwrites this initial value with the URL passed in, so requests
         * go to whatever the outer class held when realizarConexion ran.
         */
        private String urlConexion = "http://service.example/apis/api_movil.php";
        private ProgressDialog dialog;

        public AsyncHttpPost (List<NameValuePair> parametros, String urlconexionAlt){
            this.parametros = parametros;
            urlConexion = urlconexionAlt;
            // The dialog exists only if a context and the dialog flag were both set before
            // realizarConexion; cancelling it does not cancel the request.
            if (contexto!=null && dialogoProgreso) {
                dialog = new ProgressDialog(contexto);
                dialog.setCancelable(true);
            }
        }

        protected void onPreExecute () {
            if (contexto!=null && dialogoProgreso)
                dialog.show();
        }

        /**
         * Builds a fresh client, posts the form and reads the whole body as a UTF-8 string on the
         * worker thread. Every failure path returns the literal "error", so callers cannot tell a
         * failed request from a server that replied "error".
         */
        protected String doInBackground (String... params) {
            HttpClient cliente = null;
            try {
                final String vuelta;
                cliente =   getNewHttpClient();
                HttpPost post = new HttpPost(urlConexion);
                post.setEntity(new UrlEncodedFormEntity(parametros, HTTP.UTF_8));

                // realizamos la peticion y obtenemos la respuesta
                HttpResponse respuesta = cliente.execute(post);
                // A response with no body is reported the same way as a failed request.
                if (respuesta.getEntity() != null)
                    vuelta = EntityUtils.toString(respuesta.getEntity(), HTTP.UTF_8);
                else
                    vuelta = "error";
                return vuelta;
            } catch (UnsupportedEncodingException e) {
                e.printStackTrace();
                // onError is invoked here on the worker thread, not the UI thread, so listener
                // code must not touch views directly; descargaTerminada still follows later with
                // "error".
                if (conexionesListener!=null) conexionesListener.onError("AsyncHttpPost --> UnsupportedEncodingException --> IO Error");
                Log.i("sps","AsyncHttpPost --> UnsupportedEncodingException --> IO Error");
                return "error";
            } catch ( ClientProtocolException e){
                e.printStackTrace();
                if (conexionesListener!=null) conexionesListener.onError("AsyncHttpPost --> ClientProtocolException --> IO Error" + urlConexion);
                Log.i("sps","AsyncHttpPost --> ClientProtocolException --> IO Error" + urlConexion);
                return "error";
            }catch ( IOException e){
                e.printStackTrace();
                if (conexionesListener!=null) conexionesListener.onError("AsyncHttpPost --> IO Error --> ErrorServer " + urlConexion);
                Log.i("sps","AsyncHttpPost --> IO Error --> " + urlConexion);
                return "error";
            }catch ( Exception e){
                e.printStackTrace();
                if (conexionesListener!=null) conexionesListener.onError("AsyncHttpPost --> Exception --> ErrorServer " + urlConexion);
                Log.i("sps","AsyncHttpPost -->Exception --> ErrorServer " + urlConexion);
                return "error";
            } finally {
                // Each request gets its own client, and shutting its connection manager down here
                // releases the sockets whether the request succeeded or threw.
                if (cliente != null) cliente.getConnectionManager().shutdown();
            }
        }

        protected void onProgressUpdate(Void... values) {}

        /**
         * Runs on the UI thread. valorConexion is read now rather than when the request started,
         * so changing it while a request is in flight changes the tag reported.
         */
        protected void onPostExecute(String result) {
            cerrarDialogo();
            if (conexionesListener!=null) conexionesListener.descargaTerminada(valorConexion,result);
        }

        /**
         * A cancelled task skips onPostExecute, so the listener receives neither descargaTerminada
         * nor onError.
         */
        protected void onCancelled() {
            cerrarDialogo();
        }

        private void cerrarDialogo() {
            if (contexto!=null && dialogoProgreso) {
                if (dialog.isShowing())
                    dialog.dismiss();
            }
        }

        /**
         * Configures HTTP/1.1 with UTF-8 content, a 30 s connect timeout and a 30 s read timeout,
         * and plain sockets on 80 and the default SSL factory on 443. It uses a thread-safe
         * connection manager.
         */
        public HttpClient getNewHttpClient() {
            try {
                SSLSocketFactory sf = SSLSocketFactory.getSocketFactory();

                HttpParams params = new BasicHttpParams();
                HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
                HttpProtocolParams.setContentCharset(params, HTTP.UTF_8);
                int tiempoTimeOut = 30000; // 30 Segundos
                HttpConnectionParams.setConnectionTimeout(params, tiempoTimeOut);
                HttpConnectionParams.setSoTimeout(params, tiempoTimeOut);

                SchemeRegistry registry = new SchemeRegistry();
                registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
                registry.register(new Scheme("https", sf, 443));

                ClientConnectionManager ccm = new ThreadSafeClientConnManager(params, registry);

                return new DefaultHttpClient(ccm, params);
            } catch (Exception e) {
                // If building the configured client throws, this plain client is used without the
                // timeouts above.
                return new DefaultHttpClient();
            }
        }
    }

	/**
	 * Target of every request unless setConnexionUrl replaces it before realizarConexion is
	 * called.
	 */
	private String urlConexion = "http://service.example/apis/api_movil_v3.php";
	/**
	 * Holds only the most recently started task; earlier tasks keep running and can no longer be
	 * cancelled through cancel().
	 */
	private AsyncHttpPost procesoConexion = null;
    private Context contexto = null;
    private boolean dialogoProgreso = false;
    /**
     * Caller-chosen tag echoed back in descargaTerminada so one listener can tell several requests
     * apart.
     */
    private String valorConexion = "";
    // Activitat que utilitza el Listener
    private ConnexionListener conexionesListener;
    public void setConnexionListener(ConnexionListener listener) {
        this.conexionesListener = listener;
    }
    private  interface ConnexionListenerOrig {
        public void descargaTerminada(String valorConexion, String respuestaConexion);
        public void onError(String error);
    }
    /**
     * Public base class with empty callbacks, so callers override only the methods they need.
     */
    public  static class ConnexionListener implements ConnexionListenerOrig {
        @Override
        public void descargaTerminada(String valorConexion, String respuestaConexion) {}
        @Override
        public void onError(String error) {}
    }

    /**
     * cancel(true) may interrupt the worker thread mid-request; clearing the reference makes a
     * second call a no-op.
     */
    public void  cancel() {
        if (procesoConexion!=null) {
            procesoConexion.cancel(true);
            procesoConexion = null;
        }
    }

    public void setContext(Context conte) {
        this.contexto = conte;
    }

    public void setProgressDialog(boolean dProgreso) {
        this.dialogoProgreso = dProgreso;
    }

    public void setValorConexion(String vConexion) {
        this.valorConexion = vConexion;
    }

    public void setConnexionUrl(String urlconexionAlt) {
        urlConexion = urlconexionAlt;
    }

    /**
     * Starts a background request with the given name/value pairs. Its result arrives later
     * through the listener, not as a return value.
     */
    @SuppressLint("NewApi")
	public void realizarConexion (List<NameValuePair> parametros) {
        try {
            procesoConexion= new AsyncHttpPost(parametros,urlConexion);
            // From Honeycomb on, execute() runs tasks one at a time, so the thread pool is chosen
            // to let several requests run in parallel.
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB)
                procesoConexion.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
            else
                procesoConexion.execute();
        } catch (Exception e) {
            // If the task cannot even be created or started, the listener gets "error" through
            // descargaTerminada first and then onError, synchronously on the calling thread.
            if (conexionesListener!=null) {
                conexionesListener.descargaTerminada(valorConexion,"error");
                conexionesListener.onError("Error Antes de entrar en el AsyncTask");
            }
        }
    }
}
