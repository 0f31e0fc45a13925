/*
 * Covers login, the stored session, the dashboard for each role, logout and the welcome screen,
 * against the API server started by the base class. The tests log in through connecter, which
 * leaves the session in shared preferences. They then open screens that read the session, and
 * check both their views and the next activity each one starts. texte here reads one TextView by
 * id and shadows the base class's view-tree version for these calls.
 */
package com.example.appli_mobile_gsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Jobs 1, 2, 3 et 11 : connexion, tableau de bord, déconnexion et écran d'accueil
@RunWith(RobolectricTestRunner.class)
public class SessionTest extends ApiStandIn {

    /**
     * Throws ClassCastException if the id points to a view that is not a TextView.
     */
    static String texte(Activity d, int id) {
        return ((TextView) d.findViewById(id)).getText().toString();
    }

    @Test
    public void connexionOuvreLeTableauDeBordEtLaSessionReste() throws Exception {
        MainActivity login = connecter("visiteur@gsb.fr", "visit2024");
        assertEquals(DashboardActivity.class.getName(), ecranSuivant(login));
        // The server issues a 32-character token, and it is stored under KEY_TOKEN.
        assertEquals(32, session().getString(MainActivity.KEY_TOKEN, "").length());
        assertEquals("Visiteur", session().getString(MainActivity.KEY_ROLE, null));

        // Déjà connecté : l'écran de login passe directement au tableau de bord
        MainActivity encore = ouvrir(MainActivity.class);
        // With a session already stored, the login screen finishes at once and starts the
        // dashboard.
        assertTrue(encore.isFinishing());
        assertEquals(DashboardActivity.class.getName(), ecranSuivant(encore));
    }

    @Test
    public void mauvaisMotDePasseAfficheLeMessageDuServeur() throws Exception {
        // A wrong password shows the server's message in a toast, starts no screen and stores no
        // token.
        MainActivity login = connecter("visiteur@gsb.fr", "faux");
        assertEquals("Email ou mot de passe incorrect.", ShadowToast.getTextOfLatestToast());
        assertNull(ecranSuivant(login));
        assertFalse(session().contains(MainActivity.KEY_TOKEN));
    }

    @Test
    public void tableauDeBordDuVisiteurMontreSonMenuEtSesChiffres() throws Exception {
        connecter("visiteur@gsb.fr", "visit2024");
        DashboardActivity d = ouvrir(DashboardActivity.class);
        // The objective text is filled last, so a non-empty value means the visitor's figures have
        // arrived.
        attendre(() -> !texte(d, R.id.tvObjectif).isEmpty());

        assertEquals("Bonjour Jean Martin", texte(d, R.id.tvBonjour));
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutMenuVisiteur).getVisibility());
        assertEquals(View.GONE, d.findViewById(R.id.layoutMenuAdmin).getVisibility());
        // A visitor sees only their own menu: the admin menu and admin figures stay hidden.
        assertEquals(View.GONE, d.findViewById(R.id.layoutStatsAdmin).getVisibility());
        // Jean : deux visites passées, une à venir, une ce mois-ci, objectif 8
        assertEquals("2", texte(d, R.id.tvVisitesEffectuees));
        assertEquals("1", texte(d, R.id.tvVisitesAvenir));
        assertEquals("Objectif mensuel : 1 / 8", texte(d, R.id.tvObjectif));
        // One visit out of eight is 12.5 percent; the bar holds 12, so the fraction is truncated,
        // not rounded.
        assertEquals(12, ((ProgressBar) d.findViewById(R.id.progressObjectif)).getProgress());

        d.findViewById(R.id.btnMesVisites).performClick();
        // getNextStartedActivity takes the intent out of the queue, so each assertion sees only
        // the screen started by the click just before it.
        assertEquals(VisitesActivity.class.getName(), ecranSuivant(d));
        d.findViewById(R.id.btnMesRapports).performClick();
        assertEquals(RapportsActivity.class.getName(), ecranSuivant(d));
    }

    @Test
    public void tableauDeBordAdminMontreLesStatsGlobales() throws Exception {
        connecter("admin@gsb.fr", "admin2024");
        DashboardActivity d = ouvrir(DashboardActivity.class);
        // The admin figures arrive asynchronously; waiting on the practitioner count covers them.
        attendre(() -> !texte(d, R.id.tvNbPraticiens).isEmpty());

        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutStatsAdmin).getVisibility());
        assertEquals("3", texte(d, R.id.tvNbPraticiens));
        assertEquals("3", texte(d, R.id.tvNbProduits));
        // The reports-to-validate card stays hidden for an admin.
        assertEquals(View.GONE, d.findViewById(R.id.cardRapportsAValider).getVisibility());

        d.findViewById(R.id.btnPraticiens).performClick();
        assertEquals(PraticiensActivity.class.getName(), ecranSuivant(d));
        d.findViewById(R.id.btnProduits).performClick();
        assertEquals(ProduitsActivity.class.getName(), ecranSuivant(d));
        d.findViewById(R.id.btnInscription).performClick();
        assertEquals(InscriptionActivity.class.getName(), ecranSuivant(d));
    }

    @Test
    public void delegueVoitLesRapportsDeSonEquipeAValider() throws Exception {
        connecter("delegue@gsb.fr", "deleg2024");
        DashboardActivity d = ouvrir(DashboardActivity.class);
        // The card becomes visible only after the pending count has been received.
        attendre(() -> d.findViewById(R.id.cardRapportsAValider).getVisibility() == View.VISIBLE);

        // The pending count from the server appears in the warning text.
        assertEquals("⚠ 2 rapport(s) en attente de validation", texte(d, R.id.tvRapportsAValider));
        assertEquals(View.VISIBLE, d.findViewById(R.id.layoutMenuDelegue).getVisibility());
        d.findViewById(R.id.btnGererVisites).performClick();
        assertEquals(VisitesActivity.class.getName(), ecranSuivant(d));
        d.findViewById(R.id.btnValiderRapports).performClick();
        assertEquals(ValiderRapportsActivity.class.getName(), ecranSuivant(d));
    }

    @Test
    public void deconnexionEffaceLaSession() throws Exception {
        connecter("visiteur@gsb.fr", "visit2024");
        DashboardActivity d = ouvrir(DashboardActivity.class);
        d.findViewById(R.id.btnDeconnexion).performClick();
        // Logout empties every key in the session, not just the token, and starts the login
        // screen.
        assertTrue(session().getAll().isEmpty());
        assertEquals(MainActivity.class.getName(), ecranSuivant(d));
    }

    @Test
    public void ecranAccueilSalueLaSessionEtLaFerme() throws Exception {
        connecter("visiteur@gsb.fr", "visit2024");
        activity_second accueil = ouvrir(activity_second.class);
        assertEquals("Bonjour Jean Martin.", texte(accueil, R.id.tvWelcome));
        assertEquals("Vous êtes connecté en tant que : Visiteur", texte(accueil, R.id.tvRole));

        accueil.findViewById(R.id.cardDeconnexion).performClick();
        // The logout card on the welcome screen clears the session the same way as the dashboard
        // button.
        assertTrue(session().getAll().isEmpty());
        assertEquals(MainActivity.class.getName(), ecranSuivant(accueil));
    }
}
