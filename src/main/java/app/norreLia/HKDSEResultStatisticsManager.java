/*
 * Fetches a remote configuration document and, when it enables the statistics button, stores the
 * button's three localized URLs in static fields and sets showStatitstics. sendPostRequest starts
 * an AsyncTask. doInBackground POSTs to getconfig.php under the kAPI_URL_BASE string resource and
 * returns the response body, and onPostExecute parses that body on the main thread and notifies
 * the delegate. The delegate is called only when the flag is "1" and the XML parse succeeds; in
 * every other case it is not called.
 */
package app.norreLia;

import android.content.Context;
import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.DOMException;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class HKDSEResultStatisticsManager {

    /**
     * Written only by xmlRead, from the response's matching elements.
     */
    public static String statistics_button_url_en;
    public static String statistics_button_url_tc;
    public static String statistics_button_url_sc;
    /**
     * Set to true only after a successful parse; nothing here sets it back to false.
     */
    public static boolean showStatitstics = false;

    private static HKDSEResultStatisticsManager _sharedManager = null;

    /**
     * Creates the instance lazily under the class lock, so concurrent first calls get the same
     * object.
     */
    public static HKDSEResultStatisticsManager sharedManager() {
        synchronized (HKDSEResultStatisticsManager.class) {
            if (_sharedManager == null) {
                _sharedManager = new HKDSEResultStatisticsManager();
            }
            return _sharedManager;
        }
    }

    /**
     * From this class it is only ever called with true.
     */
    interface HKDSEResultStatisticsRequestDelegate {
        void onResult(boolean shouldShowStatistics);
    }

    public void sendPostRequest(HKDSEResultStatisticsRequestDelegate aDelegate, Context aContext) {

        // The local task captures aContext to build the request URL on the background thread.
        class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
            HKDSEResultStatisticsRequestDelegate delegate;

            public SendPostReqAsyncTask(HKDSEResultStatisticsRequestDelegate theDelegate) {
                delegate = theDelegate;
            }
            @Override
            protected String doInBackground(String... params) {
                String result = null;
                try {
                    URL url = new URL(aContext.getString(R.string.kAPI_URL_BASE) + "getconfig.php");
                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.connect();

                    int response = conn.getResponseCode();
                    // Any status other than 200 leaves result null, and onPostExecute then does
                    // nothing.
                    if (response == HttpURLConnection.HTTP_OK) {
                        InputStreamReader iReader = new InputStreamReader(conn.getInputStream());
                        BufferedReader bReader = new BufferedReader(iReader);
                        StringBuilder sBuilder = new StringBuilder();
                        String line;
                        // readLine drops line breaks, so the body reaches onPostExecute as a
                        // single line.
                        while ((line = bReader.readLine()) != null) {
                            sBuilder.append(line);
                        }
                        result = sBuilder.toString();
                    }

                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                return result;
            }

            @Override
            protected void onPostExecute(String result)  {
                super.onPostExecute(result);
                try {
                    if (result != null) {
                        String key = "<show_statistics_button>";
                        // The flag is the text between the opening and closing tags. An exception
                        // from substring is caught by the outer handler, and the delegate is not
                        // called.
                        int start = result.indexOf("<show_statistics_button>") + key.length();
                        int end = result.indexOf("</show_statistics_button>");
                        String value = result.substring(start, end);
                        if (value != null && value.equals("1")) {
                            try {
                                // xmlRead runs before the flag is set, so a parse failure leaves
                                // showStatitstics unchanged.
                                xmlRead(result);
                                showStatitstics = true;
                                if (delegate != null) {
                                    delegate.onResult(showStatitstics);
                                }
                            } catch (XPathExpressionException e) {
                                e.printStackTrace();
                            } catch (DOMException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }


            /**
             * Selects the root API node, then reads the text of each language's URL element
             * beneath it; under XPath string evaluation, an element that is absent yields an empty
             * string.
             */
            public void xmlRead(String xmlString) throws XPathExpressionException {
                XPath xPath = XPathFactory.newInstance().newXPath();
                Node xmlDocument = (Node) xPath.evaluate("/API", new InputSource(new StringReader(xmlString)), XPathConstants.NODE);
                statistics_button_url_en = xPath.evaluate("//statistics_button_url_en", xmlDocument);
                statistics_button_url_tc = xPath.evaluate("//statistics_button_url_tc", xmlDocument);
                statistics_button_url_sc = xPath.evaluate("//statistics_button_url_sc", xmlDocument);
            }
        }

        // No parameters are passed; doInBackground does not read them.
        new SendPostReqAsyncTask(aDelegate).execute();
    }
}
