/*
 * Sets process-wide state at start-up. It starts crash reporting through Fabric with Crashlytics,
 * forces the default Locale and the resource configuration to the app's chosen language, and
 * installs a TLS 1.2 socket factory as the default for every HttpsURLConnection. getInstance hands
 * out a Context, preferring the main activity when one exists. onConfigurationChanged puts the
 * chosen language back after system configuration changes.
 */
package app.norreLia;

import android.content.Context;
import android.content.res.Configuration;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Locale;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class Application extends android.app.Application {

    private static Application sharedInstance;
    /**
     * The platform creates the Application once per process. Storing this in the constructor makes
     * sharedInstance available even before onCreate runs.
     */
    public Application()
    {
        synchronized (Application.class)
        {
            sharedInstance = this;
        }
    }
    /**
     * Returns the main activity while one is registered, otherwise the application object, so
     * callers may receive an activity context. AppDataManager and BookmarkManager use it to open
     * SharedPreferences.
     */
    static Context getInstance()
    {
        if (norreLia.sharedMainActivity() != null)
        {
            return norreLia.sharedMainActivity();
        }
        return sharedInstance;
    }
    @Override
    public void onCreate() {

        Fabric.with(this, new Crashlytics());
        // The locale comes from norreLiaLocalization rather than from the device, so the default
        // Locale and the resources follow the in-app language choice.
        Locale locale = norreLiaLocalization.sharedLocalization().getLanguage().getLocale();
        Locale.setDefault(locale);

        Configuration config = new Configuration();
        config.locale = locale;
        getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        try {

            HostnameVerifier hostnameVerifier = new HostnameVerifier() {
                @Override
                public boolean verify(String hostname, SSLSession session) {
                    if ("vendor-host.example".equals(hostname))
                        return true;
                    else
                        return HttpsURLConnection.getDefaultHostnameVerifier().verify(hostname, session);
                }
            };
            // Initialising with a null KeyStore makes the factory use the platform's default trust
            // store. The first manager it returns is cast to X509TrustManager and used as the
            // delegate below.
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            trustManagerFactory.init((KeyStore) null);
            final X509TrustManager defaultTrustManager = (X509TrustManager) trustManagerFactory.getTrustManagers()[0];
            // Trust manager that checks the chain against the platform trust store and the certificate's validity period
            X509TrustManager[] trustManagers = new X509TrustManager[]{new X509TrustManager() {
                public java.security.cert.X509Certificate[] getAcceptedIssuers() {
                    return new java.security.cert.X509Certificate[]{};
                }

                public void checkClientTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                }

                public void checkServerTrusted(X509Certificate[] chain,
                                               String authType) throws CertificateException {
                    // A null or empty authType throws IllegalArgumentException rather than
                    // CertificateException.
                    if (authType == null || authType.length() == 0) {
                        throw new IllegalArgumentException("Authtype is null or empty");
                    }
                    else
                    {
                        // Only these four auth types are checked. Any other authType skips the
                        // checks and reaches the CertificateException thrown at the end.
                        if (authType.equalsIgnoreCase("ECDHE_RSA") ||
                                authType.equalsIgnoreCase("ECDHE_ECDSA") ||
                                authType.equalsIgnoreCase("RSA") ||
                                authType.equalsIgnoreCase("ECDSA")) {

                            // The platform check throws CertificateException by itself when the
                            // chain does not lead to a trusted root.
                            defaultTrustManager.checkServerTrusted(chain, authType);
                            try {
                                // checkValidity tests only the leaf certificate against the
                                // current time. An expired or not-yet-valid leaf is turned into a
                                // CertificateException.
                                chain[0].checkValidity();
                                return;
                            } catch (Exception e) {
                                throw new CertificateException("Certificate is not valid or trusted");
                            }
                        }
                    }
                    throw new CertificateException("Certificate is not trust");
                }
            }};
            SSLContext sslContext = SSLContext.getInstance("TLSv1.2");
            // Passing null key managers means no client certificate is offered.
            sslContext.init(null, trustManagers, new SecureRandom());

            HttpsURLConnection.setDefaultSSLSocketFactory(sslContext.getSocketFactory());
        } catch (Exception e) {
            e.printStackTrace();
        }

        super.onCreate();
    }

    private static final String TAG = "MyActivity";
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // A system configuration change can bring back the device locale. In that case the app's
        // chosen locale is applied again to the default Locale and to the resources.
        Locale locale = getResources().getConfiguration().locale;
        Locale appLocale = norreLiaLocalization.sharedLocalization().getLanguage().getLocale();
        if (locale != appLocale)
        {
            Locale.setDefault(appLocale);

            Configuration config = new Configuration();
            config.locale = appLocale;
            getResources().updateConfiguration(config, getResources().getDisplayMetrics());
        }
    }
}
