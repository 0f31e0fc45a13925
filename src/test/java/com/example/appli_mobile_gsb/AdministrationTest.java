/*
 * Drives account creation, region loading and the practitioner and product lists through the real
 * screens, against the API server that the base class starts for the class. Each test that needs
 * authorisation first logs in through connecter, which stores the session, so that the screens
 * opened afterwards send its token. attendre runs the main looper until a Volley response has
 * changed the screen. The region tests tell the server's list apart from the form's built-in
 * fallback by their sizes, 4 against 5.
 */
package com.example.appli_mobile_gsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Color;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Jobs 8, 9 et 10 : création de compte, praticiens et produits (Responsable et Admin)
@RunWith(RobolectricTestRunner.class)
public class AdministrationTest extends ApiStandIn {

    /**
     * The names are fixed and only email and passwords vary, so the success message text is
     * predictable; the click sends the form at once.
     */
    static void remplir(InscriptionActivity ecran, String email, String mdp, String confirmation) {
        ((EditText) ecran.findViewById(R.id.etNomInscription)).setText("Roux");
        ((EditText) ecran.findViewById(R.id.etPrenomInscription)).setText("Emma");
        ((EditText) ecran.findViewById(R.id.etEmailInscription)).setText(email);
        ((EditText) ecran.findViewById(R.id.etMdpInscription)).setText(mdp);
        ((EditText) ecran.findViewById(R.id.etMdpConfirm)).setText(confirmation);
        ecran.findViewById(R.id.btnCreerCompte).performClick();
    }

    @Test
    public void adminCreeUnCompteQuiPeutSeConnecter() throws Exception {
        // An admin session lets the region request succeed, so the spinner holds the server's
        // list.
        connecter("admin@gsb.fr", "admin2024");
        InscriptionActivity ecran = ouvrir(InscriptionActivity.class);
        Spinner regions = ecran.findViewById(R.id.spinnerRegion);
        TextView message = ecran.findViewById(R.id.tvMessageInscription);
        attendre(() -> regions.getAdapter() != null);
        // Four entries, with the "none" placeholder at position 0 and server regions after it; the
        // fallback list has 5.
        assertEquals(4, regions.getCount());
        assertEquals("-- Aucune région --", regions.getItemAtPosition(0));
        assertEquals("Occitanie", regions.getItemAtPosition(2));

        // Confirmation différente : message rouge, rien ne part
        remplir(ecran, "emma@gsb.fr", "emma2024", "emma2025");
        assertEquals("Les mots de passe ne correspondent pas.", message.getText().toString());
        assertEquals(Color.parseColor("#E53935"), message.getCurrentTextColor());
        // The waits below treat a re-enabled button as the end of a request, so an enabled button
        // here means nothing was sent.
        assertTrue(ecran.findViewById(R.id.btnCreerCompte).isEnabled());

        // Position 2 is a region the server knows.
        regions.setSelection(2);
        remplir(ecran, "emma@gsb.fr", "emma2024", "emma2024");
        attendre(() -> ecran.findViewById(R.id.btnCreerCompte).isEnabled());
        assertEquals("Compte de Emma Roux créé.", message.getText().toString());
        assertEquals(Color.parseColor("#27AE60"), message.getCurrentTextColor());
        // On success the form is emptied, as the blank email field shows.
        assertEquals("", ((EditText) ecran.findViewById(R.id.etEmailInscription)).getText().toString());

        // L'email est pris : le message du serveur, en rouge
        remplir(ecran, "emma@gsb.fr", "autre", "autre");
        // The same email a second time is refused by the server, and its own message is shown in
        // red.
        attendre(() -> ecran.findViewById(R.id.btnCreerCompte).isEnabled());
        assertEquals("Cet email est déjà utilisé.", message.getText().toString());
        assertEquals(Color.parseColor("#E53935"), message.getCurrentTextColor());

        // Clearing the session is required, otherwise the login screen would skip straight to the
        // dashboard without trying the new account.
        session().edit().clear().commit();
        MainActivity login = connecter("emma@gsb.fr", "emma2024");
        // Reaching the dashboard proves the new account's password works.
        assertEquals(DashboardActivity.class.getName(), ecranSuivant(login));
    }

    @Test
    public void sansReponseDesRegionsLaListeFixeReste() throws Exception {
        // Sans session, l'API refuse l'appel : le formulaire garde ses régions par défaut
        Spinner regions = ouvrir(InscriptionActivity.class).findViewById(R.id.spinnerRegion);
        attendre(() -> regions.getAdapter() != null);
        // Five entries, with "Nord" at position 1: the fallback list, not the server's.
        assertEquals(5, regions.getCount());
        assertEquals("Nord", regions.getItemAtPosition(1));
    }

    @Test
    public void uneRegionParDefautNestPasPerdueEnSilence() throws Exception {
        connecter("admin@gsb.fr", "admin2024");
        // Proxy injoignable le temps du chargement : le formulaire montre les régions par défaut, sans id
        String port = System.getProperty("https.proxyPort");
        // Port 1 makes the region request fail at the network level while a valid session exists;
        // the saved port is restored right after loading so that the account request still reaches
        // the server.
        System.setProperty("https.proxyPort", "1");
        InscriptionActivity ecran = ouvrir(InscriptionActivity.class);
        Spinner regions = ecran.findViewById(R.id.spinnerRegion);
        attendre(() -> regions.getAdapter() != null);
        System.setProperty("https.proxyPort", port);

        // Position 1 of the fallback list has no server id, so the screen must refuse instead of
        // sending the account without a region.
        regions.setSelection(1);
        remplir(ecran, "emma.nord@gsb.fr", "emma2024", "emma2024");
        attendre(() -> ecran.findViewById(R.id.btnCreerCompte).isEnabled());
        TextView message = ecran.findViewById(R.id.tvMessageInscription);
        assertEquals("Région inconnue du serveur : choisissez « -- Aucune région -- » ou réessayez plus tard.",
                message.getText().toString());
        assertEquals(Color.parseColor("#E53935"), message.getCurrentTextColor());
    }

    @Test
    public void praticiensEtProduitsSontListes() throws Exception {
        connecter("responsable@gsb.fr", "resp2024");
        ViewGroup praticiens = ouvrir(PraticiensActivity.class).findViewById(R.id.layoutListe);
        ViewGroup produits = ouvrir(ProduitsActivity.class).findViewById(R.id.layoutListe);
        // Both screens load at the same time on the same main looper, so one wait covers both.
        attendre(() -> praticiens.getChildCount() > 0 && produits.getChildCount() > 0);

        // texte joins every TextView with a newline, giving one line per card in the server's
        // order; only practitioners get the "Dr " prefix.
        assertEquals("Dr Marie Dupont\nDr Paul Bernard\nDr Sophie Leroy\n", texte(praticiens));
        assertEquals("Amoxicilline 500 mg\nParacétamol 1 g\nIbuprofène 400 mg\n", texte(produits));
    }
}
