/*
 * Logs in against the server and, after a successful login, fetches the user's programme list and
 * opens the download screen. sendPostRequest posts the credentials from a background AsyncTask.
 * Its main-thread handler extracts the Result text from the reply, and only "Success" leads to
 * xmlRead, which reads Token and CitizenID and chains into getProgramme. That second request posts
 * to programme.php. xmlReadProg then stores each programme's course_id in the shared PID array and
 * starts DownloadProgrammeListActivity. Both requests follow the same POST pattern: write the
 * body, read the reply, and return null on failure.
 */
package app.norreLia;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.widget.Toast;

import cz.msebera.android.httpclient.NameValuePair;
import cz.msebera.android.httpclient.client.utils.URLEncodedUtils;
import cz.msebera.android.httpclient.message.BasicNameValuePair;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathConstants;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.w3c.dom.Node;
import org.xml.sax.InputSource;

class norreLiaWebManager {
    /**
     * Filled by xmlReadProg with one course_id per Programme element, in document order; each call
     * replaces the whole array.
     */
    public String[] PID;

    private static norreLiaWebManager _sharedManager;
    /**
     * Lazily creates the single instance under the class lock, so the PID array is shared by every
     * caller.
     */
    public static norreLiaWebManager sharedManager() {
        synchronized (norreLiaWebManager.class) {
            if (null == _sharedManager) {
                _sharedManager = new norreLiaWebManager();
            }
            return _sharedManager;
        }
    }

    public void sendPostRequest(String username, String password, final Context context){
        class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
            /**
             * Kept as a field so the main-thread result handler can pass the same user name on to
             * xmlRead.
             */
            String paramUsername;

            @Override
            protected String doInBackground(String...params){
                paramUsername = params[0];
                String paramPassword = params[1];
                URL url;
                try{
                    url = new URL(context.getString(R.string.kAPI_URL_BASE) + "login.php");

                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    List<NameValuePair> postDataParams = new ArrayList<NameValuePair>();
                    postDataParams.add(new BasicNameValuePair("action", "login"));
                    postDataParams.add(new BasicNameValuePair("login_name", paramUsername));
                    postDataParams.add(new BasicNameValuePair("login_pwd", paramPassword));

                    // Builds a form-encoded body such as
                    // action=login&login_name=<name>&login_pwd=<password>, with each value
                    // percent-encoded as UTF-8.
                    String query = URLEncodedUtils.format(postDataParams, "UTF-8");
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    // Closing the writer completes the request body before the response code is
                    // read.
                    writer.close();
                    os.close();

                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    // Any non-200 status, like any exception, falls through to return null.
                    if (responseCode == HttpsURLConnection.HTTP_OK){
                        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(isr);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        // Lines are joined without separators, so the parser receives one string
                        // with the line breaks removed.
                        while ((line = br.readLine()) != null){
                            sb.append(line);
                        }
                        return sb.toString();
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
                return null;
            }


            /**
             * Runs on the main thread once doInBackground has returned.
             */
            protected void onPostExecute(String result){
                super.onPostExecute(result);

                String tempMsg = null;
                if (result != null) {
                    try {
                        // Takes the text between the first <Result> and </Result>; for example,
                        // "<API><Result>Success</Result>…" gives "Success". With no </Result> the
                        // end index is -1 and substring throws; the exception is caught and
                        // tempMsg stays null.
                        tempMsg = result.substring(result.indexOf("<Result>") + "<Result>".length(),result.indexOf("</Result>"));
                        if (tempMsg.equals("NeedToken")){
                            // For a NeedToken result the ErrorDescription text replaces it, so
                            // that description is what gets toasted.
                            tempMsg = result.substring(result.indexOf("<ErrorDescription>") + "<ErrorDescription>".length(),result.indexOf("</ErrorDescription>"));
                        }
                    } catch (Exception e){
                        e.printStackTrace();
                    }
                }

                // Only the exact text Success goes on to parse the reply and request the programme
                // list; the toast below then shows "Success" as well.
                if (tempMsg != null && tempMsg.equals("Success"))
                {
                    try {
                        xmlRead(paramUsername, result, context);
                    } catch (XPathExpressionException e) {
                        e.printStackTrace();
                    }
                }
                // Runs on every outcome, so the progress dialog is always hidden and the message
                // (or, when there is none, the sign-in failure) toasted.
                norreLia.sharedMainActivity().hideProgressDailog();
                Toast.makeText(norreLia.sharedMainActivity(), tempMsg != null ? tempMsg : norreLiaLocalization.sharedLocalization().getLocalizedString(R.string.LoginFail), Toast.LENGTH_LONG).show();
            }
        }

        SendPostReqAsyncTask asyncTask = new SendPostReqAsyncTask();
        asyncTask.execute(username, password);
    }

    /**
     * Second step of the login chain: the same POST pattern as sendPostRequest, but sent to
     * programme.php with the login name and token taken from the login reply.
     */
    private void getProgramme(String loginName, String token, final Context context){
        class SendPostReqAsyncTask extends AsyncTask<String, Void, String> {
            @Override
            protected String doInBackground(String...params){
                String paramUsername = params[0];
                String paramToken = params[1];
                URL url;
                try{
                    url = new URL(context.getString(R.string.kAPI_URL_BASE) + "programme.php");

                    HttpsURLConnection conn = (HttpsURLConnection) url.openConnection();
                    conn.setRequestMethod("POST");
                    conn.setDoInput(true);
                    conn.setDoOutput(true);

                    List<NameValuePair> postDataParams = new ArrayList<NameValuePair>();
                    postDataParams.add(new BasicNameValuePair("login_name", paramUsername));
                    postDataParams.add(new BasicNameValuePair("token", paramToken));

                    String query = URLEncodedUtils.format(postDataParams, "UTF-8");
                    OutputStream os = conn.getOutputStream();
                    BufferedWriter writer = new BufferedWriter(
                            new OutputStreamWriter(os, "UTF-8"));
                    writer.write(query);
                    writer.flush();
                    writer.close();
                    os.close();

                    conn.connect();

                    int responseCode = conn.getResponseCode();
                    if (responseCode == HttpsURLConnection.HTTP_OK){
                        InputStreamReader isr = new InputStreamReader(conn.getInputStream());
                        BufferedReader br = new BufferedReader(isr);
                        StringBuilder sb = new StringBuilder();
                        String line;
                        while ((line = br.readLine()) != null){
                            sb.append(line);
                        }
                        return sb.toString();
                    }
                } catch(Exception e){
                    e.printStackTrace();
                }
                return null;
            }


            /**
             * Runs on the main thread once doInBackground has returned.
             */
            protected void onPostExecute(String result){
                super.onPostExecute(result);

                // A failed request gives a null result, which is reported instead of parsed.
                if (result == null) {
                    Toast.makeText(norreLia.sharedMainActivity(), norreLiaLocalization.sharedLocalization().getLocalizedString(R.string.LoginFail), Toast.LENGTH_LONG).show();
                    return;
                }
                try {
                    // An XPathExpressionException is only printed; in that case
                    // DownloadProgrammeListActivity is not started.
                    xmlReadProg(result);
                } catch (XPathExpressionException e) {
                    e.printStackTrace();
                }


            }
        }

        SendPostReqAsyncTask asyncTask = new SendPostReqAsyncTask();
        asyncTask.execute(loginName, token);
    }

    /**
     * Reads the successful login reply and passes its CitizenID as the login name, together with
     * its Token, to the programme request. An absent element evaluates to an empty string in
     * XPath.
     */
    public void xmlRead(String loginName,String xmlRecords, Context context) throws XPathExpressionException {
        XPath xPath = XPathFactory.newInstance().newXPath();
        // Evaluating against an InputSource parses the whole text; /API selects the root element,
        // and the // queries below search within it.
        Node xmlDoc = (Node)xPath.evaluate("/API",new InputSource(new StringReader(xmlRecords)),XPathConstants.NODE);
        String result = xPath.evaluate("//Result",xmlDoc);
        String token = xPath.evaluate("//Token",xmlDoc);
        String citizenID = xPath.evaluate("//CitizenID",xmlDoc);

        getProgramme(citizenID, token, context);
    }

    public void xmlReadProg(String xmlRecords) throws XPathExpressionException {
        XPath xPath = XPathFactory.newInstance().newXPath();
        // The context is the document node itself, so the paths below begin with API.
        Node xmlDoc = (Node)xPath.evaluate("/",new InputSource(new StringReader(xmlRecords)),XPathConstants.NODE);
        // count() returns a number as text; a whole count has no fraction, e.g. three Programme
        // elements give "3", which Integer.valueOf accepts.
        int count = Integer.valueOf(xPath.evaluate("count(//Programme)",xmlDoc));
        PID = new String[count];
        for (int i = 0 ; i < count ; i++) {
            // XPath positions start at 1, so i = 0 reads API/Programme[1]/course_id and i = count
            // - 1 reads the last one.
            String courseId = xPath.evaluate("API/Programme[" + (i + 1) + "]/course_id", xmlDoc);
            System.out.println(courseId);
            PID[i] = courseId;
        }
        // Started only after PID is filled, so the complete list is in place when the activity
        // launches.
        Intent intent = new Intent(norreLia.sharedMainActivity(),DownloadProgrammeListActivity.class);
        norreLia.sharedMainActivity().startActivity(intent);
    }
}
