/*
 * Shows the signed-in user's home screen. onCreate reads the session saved in shared preferences
 * at login and returns to login when no token is stored; otherwise it greets the user, reveals the
 * menu panel that matches their role and wires the menu buttons. It then creates a Volley queue,
 * and loadStats fetches the dashboard figures and writes them into the views bound earlier, so it
 * must run after those fields are set. Logging out wipes every stored preference and goes back to
 * the login screen.
 */
package com.example.appli_mobile_gsb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DashboardActivity extends AppCompatActivity {

    /**
     * Both are read once in onCreate; token is reused by loadStats in the query string and in the
     * Authorization header.
     */
    String token, role;

    // Déclarer les éléments de la vue
    TextView tvBonjour, tvRole;
    TextView tvVisitesEffectuees, tvVisitesAvenir;
    TextView tvObjectif;
    ProgressBar progressObjectif;
    TextView tvNbPraticiens, tvNbProduits;
    TextView tvRapportsAValider;
    View cardRapportsAValider;
    LinearLayout layoutStatsAdmin;
    LinearLayout layoutMenuVisiteur, layoutMenuDelegue, layoutMenuAdmin;
    Button btnDeconnexion;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dashboard);

        // Récupérer les informations utilisateur sauvegardées par MainActivity
        SharedPreferences prefs = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
        token  = prefs.getString(MainActivity.KEY_TOKEN,  "");
        // With no stored role the default is "Visiteur"; the switch below matches exact,
        // case-sensitive strings, so any other value makes none of its cases reveal a panel.
        role   = prefs.getString(MainActivity.KEY_ROLE,   "Visiteur");
        String prenom = prefs.getString(MainActivity.KEY_PRENOM, "");
        String nom    = prefs.getString(MainActivity.KEY_NOM,    "");

        // An empty token means no session, so logout runs and the early return stops any view
        // binding or network call with that empty token.
        if (token.isEmpty()) { logout(); return; }

        // Lier les variables aux éléments de la vue
        tvBonjour            = findViewById(R.id.tvBonjour);
        tvRole               = findViewById(R.id.tvRole);
        tvVisitesEffectuees  = findViewById(R.id.tvVisitesEffectuees);
        tvVisitesAvenir      = findViewById(R.id.tvVisitesAvenir);
        tvObjectif           = findViewById(R.id.tvObjectif);
        progressObjectif     = findViewById(R.id.progressObjectif);

        tvNbPraticiens       = findViewById(R.id.tvNbPraticiens);
        tvNbProduits         = findViewById(R.id.tvNbProduits);

        tvRapportsAValider   = findViewById(R.id.tvRapportsAValider);
        cardRapportsAValider = findViewById(R.id.cardRapportsAValider);
        layoutStatsAdmin     = findViewById(R.id.layoutStatsAdmin);
        layoutMenuVisiteur   = findViewById(R.id.layoutMenuVisiteur);
        layoutMenuDelegue    = findViewById(R.id.layoutMenuDelegue);
        layoutMenuAdmin      = findViewById(R.id.layoutMenuAdmin);
        btnDeconnexion       = findViewById(R.id.btnDeconnexion);


        tvBonjour.setText("Bonjour " + prenom + " " + nom);
        tvRole.setText("Rôle : " + role);


        // Afficher le menu selon le rôle
        // On affiche le bon menu selon le rôle de l'utilisateur.
        // Le Responsable et l'Admin voient aussi les stats globales.
        switch (role) {

            case "Visiteur":
                layoutMenuVisiteur.setVisibility(android.view.View.VISIBLE);
                break;

            case "Delegue":
                layoutMenuDelegue.setVisibility(android.view.View.VISIBLE);
                break;

            case "Responsable":
            // Responsable and Admin share this branch, so both also see the panel with the
            // praticiens and produits counts.
            case "Admin":
                layoutMenuAdmin.setVisibility(android.view.View.VISIBLE);
                layoutStatsAdmin.setVisibility(android.view.View.VISIBLE);
                break;
        }


        // Navigation du menu
        // On lie les boutons du menu à leurs actions respectives.
        // Chaque bouton présent dans la vue ouvre l'activité correspondante.
        Button btnMesVisites     = findViewById(R.id.btnMesVisites);
        Button btnMesRapports    = findViewById(R.id.btnMesRapports);
        Button btnGererVisites   = findViewById(R.id.btnGererVisites);
        Button btnValiderRapports= findViewById(R.id.btnValiderRapports);
        Button btnPraticiens     = findViewById(R.id.btnPraticiens);
        Button btnProduits       = findViewById(R.id.btnProduits);
        Button btnInscription      = findViewById(R.id.btnInscription);

        // findViewById returns null when an id is absent from the inflated layout, so each
        // listener is attached only when its button exists. Both btnMesVisites and btnGererVisites
        // open the same screen.
        if (btnMesVisites      != null) btnMesVisites.setOnClickListener(v -> startActivity(new Intent(this, VisitesActivity.class)));
        if (btnMesRapports     != null) btnMesRapports.setOnClickListener(v -> startActivity(new Intent(this, RapportsActivity.class)));
        if (btnGererVisites    != null) btnGererVisites.setOnClickListener(v -> startActivity(new Intent(this, VisitesActivity.class)));
        if (btnValiderRapports != null) btnValiderRapports.setOnClickListener(v -> startActivity(new Intent(this, ValiderRapportsActivity.class)));
        if (btnPraticiens      != null) btnPraticiens.setOnClickListener(v -> startActivity(new Intent(this, PraticiensActivity.class)));
        if (btnProduits        != null) btnProduits.setOnClickListener(v -> startActivity(new Intent(this, ProduitsActivity.class)));
        if (btnInscription     != null) btnInscription.setOnClickListener(v -> startActivity(new Intent(this, InscriptionActivity.class)));

        // Unlike the menu buttons, this one has no null check, so the layout must contain it.
        btnDeconnexion.setOnClickListener(v -> logout());

        // The queue is created after all views are bound because the response callbacks in
        // loadStats write into those fields.
        requestQueue = Volley.newRequestQueue(this);
        loadStats();
    }


    // on récupère les statistiques du dashboard depuis l'API.
    //  La réponse contient les chiffres (visites, objectifs, rapports...)
    //    que l'on affiche à l'écran.
    private void loadStats() {
        StringRequest request = new StringRequest(Request.Method.GET,
                MainActivity.API_BASE + "dashboard.php?token=" + token,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        // The four visit fields are required: if any is missing, getInt throws
                        // before any setText runs, so no figure is updated and only the toast
                        // appears.
                        int effectuees = json.getInt("visites_effectuees");
                        int aVenir     = json.getInt("visites_a_venir");
                        int duMois     = json.getInt("visites_du_mois");
                        int objectif   = json.getInt("objectif");

                        tvVisitesEffectuees.setText(String.valueOf(effectuees));
                        tvVisitesAvenir.setText(String.valueOf(aVenir));
                        tvObjectif.setText("Objectif mensuel : " + duMois + " / " + objectif);

                        // Integer division truncates. For example, duMois 7 and objectif 20 give
                        // 700 / 20 = 35. An objectif of 0 skips the division and shows 0.
                        int pct = objectif > 0 ? (duMois * 100 / objectif) : 0;
                        // Going past the goal is capped. For example, duMois 25 and objectif 20
                        // give 125, and the bar shows 100.
                        progressObjectif.setProgress(Math.min(pct, 100));

                        // Les champs optionnels ne sont affichés que s'ils sont présents dans la réponse.
                        if (json.has("nb_praticiens")) {
                            // nb_produits is read only when nb_praticiens is present; if it is
                            // missing, the praticiens count has already been shown when the
                            // exception leads to the toast.
                            tvNbPraticiens.setText(String.valueOf(json.getInt("nb_praticiens")));
                            tvNbProduits.setText(String.valueOf(json.getInt("nb_produits")));
                        }
                        if (json.has("rapports_a_valider")) {
                            int nb = json.getInt("rapports_a_valider");
                            // The card is only ever made visible here, never hidden, so a count of
                            // 0 leaves the visibility the layout gives it.
                            if (nb > 0) {
                                cardRapportsAValider.setVisibility(android.view.View.VISIBLE);
                                tvRapportsAValider.setText("⚠ " + nb + " rapport(s) en attente de validation");
                            }
                        }

                    } catch (JSONException e) {
                        Toast.makeText(this, "Erreur chargement stats", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Impossible de charger le tableau de bord", Toast.LENGTH_SHORT).show()
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> headers = new HashMap<>();
                headers.put("Authorization", "Bearer " + token);
                return headers;
            }
        };
        requestQueue.add(request);
    }

    // Fonction de déconnexion.
    // On supprime les informations utilisateur et on redirige vers la page de connexion.
    private void logout() {
        // clear() removes every key, not only the token. The login screen, which jumps straight
        // here whenever a token key exists, therefore shows its form again.
        getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE).edit().clear().apply();
        startActivity(new Intent(this, MainActivity.class));
        // finish() drops this screen from the back stack so it cannot be returned to after logout.
        finish();
    }

    /**
     * Back sends the whole task to the background instead of closing the dashboard, so the session
     * screen stays as it is.
     */
    @Override
    public void onBackPressed() { moveTaskToBack(true); }
}
