package com.example.appli_mobile_gsb;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

// Base des tests de parcours : l'API stand-in (stubs/api_gsb.py) tourne, neuve, pour chaque classe de test,
// et le proxy HTTPS de la JVM y envoie les URL de l'application ; seuls les tests font confiance à son certificat.
public abstract class ApiStandIn {

    static Process api;

    @BeforeClass
    public static void demarrerApi() throws Exception {
        api = new ProcessBuilder("python3", "stubs/api_gsb.py", "0").redirectErrorStream(true).start();
        String ligne = new BufferedReader(new InputStreamReader(api.getInputStream())).readLine();
        System.setProperty("https.proxyHost", "127.0.0.1");
        System.setProperty("https.proxyPort", ligne.substring(ligne.lastIndexOf(':') + 1));

        KeyStore confiance = KeyStore.getInstance(KeyStore.getDefaultType());
        confiance.load(null, null);
        confiance.setCertificateEntry("api-gsb", CertificateFactory.getInstance("X.509")
                .generateCertificate(new FileInputStream("stubs/gsb-api.pem")));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(confiance);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection.setDefaultSSLSocketFactory(tls.getSocketFactory());
    }

    @AfterClass
    public static void arreterApi() {
        api.destroy();
    }

    // Fait tourner la boucle principale jusqu'à ce que la réponse de Volley soit traitée
    static void attendre(BooleanSupplier condition) throws InterruptedException {
        long fin = System.currentTimeMillis() + 10_000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            if (System.currentTimeMillis() > fin) fail("Pas de réponse de l'API à temps");
            Thread.sleep(20);
        }
    }

    // Connexion par l'écran de login, comme l'utilisateur ; la session reste dans GSBPrefs
    static MainActivity connecter(String email, String mdp) throws InterruptedException {
        MainActivity login = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.etEmail)).setText(email);
        ((EditText) login.findViewById(R.id.etPassword)).setText(mdp);
        login.findViewById(R.id.btnLogin).performClick();
        attendre(() -> login.findViewById(R.id.btnLogin).isEnabled());
        return login;
    }

    // La session que MainActivity enregistre (GSBPrefs)
    static SharedPreferences session() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.PREFS_NAME, 0);
    }

    static <T extends Activity> T ouvrir(Class<T> ecran) {
        return Robolectric.buildActivity(ecran).setup().get();
    }

    // Nom de la classe du prochain écran démarré par l'activité, ou null
    static String ecranSuivant(Activity activity) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        return intent == null ? null : intent.getComponent().getClassName();
    }

    // Tous les textes affichés sous une vue (cartes, boutons...)
    static List<TextView> textes(View vue) {
        List<TextView> liste = new ArrayList<>();
        if (vue instanceof TextView) liste.add((TextView) vue);
        if (vue instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) vue).getChildCount(); i++) liste.addAll(textes(((ViewGroup) vue).getChildAt(i)));
        }
        return liste;
    }

    static String texte(View vue) {
        StringBuilder sb = new StringBuilder();
        for (TextView tv : textes(vue)) sb.append(tv.getText()).append('\n');
        return sb.toString();
    }

    static TextView bouton(View vue, String libelle) {
        for (TextView tv : textes(vue)) if (tv.getText().toString().equals(libelle)) return tv;
        throw new AssertionError("Pas de « " + libelle + " » dans :\n" + texte(vue));
    }
}
