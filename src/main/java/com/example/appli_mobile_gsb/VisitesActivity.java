/*
 * Shows the user's visits as cards fetched from visites.php and, when the stored role is exactly
 * "Delegue", also offers a form to plan a visit and a delete button on each card. onCreate reads
 * the token and role from shared preferences, then starts the loads. Every request goes through
 * the one Volley queue and sends the token both in the URL or body and as a Bearer header. The
 * praticien and visiteur loaders fill their lists in the same order as their spinner adapters, so
 * soumettreVisite can turn a spinner position into an id. A successful create or delete clears the
 * cards and reloads them.
 */
package com.example.appli_mobile_gsb;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VisitesActivity extends AppCompatActivity {

    /**
     * Reuses MainActivity's base URL, so every endpoint here resolves against the same server
     * root.
     */
    private static final String API_BASE = MainActivity.API_BASE;

    LinearLayout layoutVisites, layoutFormulaire;
    ProgressBar progressVisites;
    TextView tvTitrePage;
    Spinner spinnerVisiteur, spinnerPraticien;
    EditText etDate, etHeure, etLieu, etMotif;
    Button btnSoumettre;

    /**
     * Parsed entries are kept in the same order as the spinner labels, so spinner position i is
     * list index i; both lists are filled only for the "Delegue" role.
     */
    List<JSONObject> listePraticiens = new ArrayList<>();
    List<JSONObject> listeVisiteurs  = new ArrayList<>();

    /**
     * With no stored session the token is the empty string and the role falls back to "Visiteur",
     * which gives the read-only view.
     */
    String token, role;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_visites);

        SharedPreferences prefs = getSharedPreferences("GSBPrefs", MODE_PRIVATE);
        token = prefs.getString("token", "");
        role  = prefs.getString("role", "Visiteur");

        layoutVisites    = findViewById(R.id.layoutVisites);
        layoutFormulaire = findViewById(R.id.layoutFormulaireVisite);
        progressVisites  = findViewById(R.id.progressVisites);
        tvTitrePage      = findViewById(R.id.tvTitrePage);
        spinnerVisiteur  = findViewById(R.id.spinnerVisiteur);
        spinnerPraticien = findViewById(R.id.spinnerPraticienVisite);
        etDate           = findViewById(R.id.etDateVisite);
        etHeure          = findViewById(R.id.etHeureVisite);
        etLieu           = findViewById(R.id.etLieuVisite);
        etMotif          = findViewById(R.id.etMotifVisite);
        btnSoumettre     = findViewById(R.id.btnSoumettrVisite);

        findViewById(R.id.btnRetour).setOnClickListener(v -> finish());
        // The queue must exist before the loaders below run, since each of them adds its request
        // to it.
        requestQueue = Volley.newRequestQueue(this);

        // Case-sensitive match; any other role, including the default, gets the "Mes Visites"
        // title, no submit listener, and the form keeps its layout visibility.
        if ("Delegue".equals(role)) {
            tvTitrePage.setText("Gérer les Visites");
            layoutFormulaire.setVisibility(View.VISIBLE);
            chargerVisiteurs();
            chargerPraticiens();
            btnSoumettre.setOnClickListener(v -> soumettreVisite());
        } else {
            tvTitrePage.setText("Mes Visites");
        }

        // Runs for both roles; for a Delegue this is the third request in flight, and the
        // responses may come back in any order on the main thread.
        chargerVisites();
    }

    // ── Chargement visites ────────────────────────────────────────────────────
    private void chargerVisites() {
        // Stays visible until either the success or the error callback hides it.
        progressVisites.setVisibility(View.VISIBLE);
        StringRequest request = new StringRequest(Request.Method.GET,
                API_BASE + "visites.php?token=" + token,
                response -> {
                    progressVisites.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(response);
                        // getJSONArray throws when the "visites" key is absent, which lands in the
                        // catch below.
                        JSONArray visites = json.getJSONArray("visites");
                        // Cleared only after the array is found, so a parse failure appends its
                        // message below whatever cards are already shown.
                        layoutVisites.removeAllViews();
                        // An empty array shows one placeholder line and no cards.
                        if (visites.length() == 0) {
                            ajouterMessage("Aucune visite trouvée.");
                            return;
                        }
                        for (int i = 0; i < visites.length(); i++) {
                            JSONObject v = visites.getJSONObject(i);
                            ajouterCarteVisite(v);
                        }
                    } catch (JSONException e) {
                        ajouterMessage("Erreur de chargement.");
                    }
                },
                error -> {
                    progressVisites.setVisibility(View.GONE);
                    // Appends without clearing; the refresh paths after a create or delete clear
                    // the list first, so there only this message is left.
                    ajouterMessage("Erreur réseau.");
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", "Bearer " + token);
                return h;
            }
        };
        requestQueue.add(request);
    }

    /**
     * Builds one card per visit; missing fields fall back to optString defaults instead of
     * throwing.
     */
    private void ajouterCarteVisite(JSONObject v) throws JSONException {
        CardView card = new CardView(this);
        LinearLayout.LayoutParams cardParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        cardParams.setMargins(0, 0, 0, 12);
        card.setLayoutParams(cardParams);
        card.setRadius(8);
        card.setCardElevation(4);

        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(32, 24, 32, 24);

        // When both name parts are missing this is a single space, which trim reduces to nothing,
        // so the line reads "Dr ".
        String praticien  = v.optString("praticien_prenom", "") + " " + v.optString("praticien_nom", "");
        String date       = v.optString("date_visite", "");
        String heure      = v.optString("heure_visite", "");
        String lieu       = v.optString("lieu", "");
        String statut     = v.optString("statut", "Planifiée");
        String visiteur   = v.optString("visiteur_prenom", "") + " " + v.optString("visiteur_nom", "");

        TextView tvPraticien = new TextView(this);
        tvPraticien.setText("Dr " + praticien.trim());
        tvPraticien.setTextSize(15);
        tvPraticien.setTextColor(Color.parseColor("#263A4D"));
        tvPraticien.setTypeface(null, android.graphics.Typeface.BOLD);
        inner.addView(tvPraticien);

        // The visitor's name is shown only to a Delegue, and only when at least one name part is
        // present.
        if ("Delegue".equals(role) && !visiteur.trim().isEmpty()) {
            addInfoLine(inner, "Visiteur : " + visiteur.trim(), "#3FA0DF");
        }
        // With date "D" and heure "H" this reads "📅 D à H"; an empty heure gives just "📅 D".
        addInfoLine(inner, "📅 " + date + (heure.isEmpty() ? "" : " à " + heure), "#555555");
        addInfoLine(inner, "📍 " + lieu, "#555555");

        TextView tvStatut = new TextView(this);
        tvStatut.setText(statut);
        tvStatut.setTextSize(12);
        tvStatut.setTextColor(Color.WHITE);
        tvStatut.setPadding(16, 4, 16, 4);
        // Only the exact status "Effectuée" gets green; the default "Planifiée" and any other
        // value get orange.
        tvStatut.setBackgroundColor(Color.parseColor("Effectuée".equals(statut) ? "#27AE60" : "#F39C12"));
        inner.addView(tvStatut);

        // Bouton supprimer (Délégué uniquement)
        if ("Delegue".equals(role)) {
            Button btnSupprimer = new Button(this);
            btnSupprimer.setText("Supprimer");
            btnSupprimer.setAllCaps(false);
            btnSupprimer.setTextColor(Color.WHITE);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            bp.setMargins(0, 8, 0, 0);
            btnSupprimer.setLayoutParams(bp);
            btnSupprimer.setBackgroundColor(Color.parseColor("#E53935"));
            // Captured per card so each button deletes its own visit; a visit without an "id"
            // sends an empty id_visite.
            String idVisite = v.optString("id", "");
            btnSupprimer.setOnClickListener(vv -> supprimerVisite(idVisite));
            inner.addView(btnSupprimer);
        }

        card.addView(inner);
        layoutVisites.addView(card);
    }

    /**
     * Adds one coloured text line with a 4-pixel top margin to the given card body.
     */
    private void addInfoLine(LinearLayout parent, String text, String colorHex) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(13);
        tv.setTextColor(Color.parseColor(colorHex));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 4, 0, 0);
        tv.setLayoutParams(lp);
        parent.addView(tv);
    }

    /**
     * Appends rather than replaces, so the caller decides whether the existing views stay.
     */
    private void ajouterMessage(String msg) {
        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(14);
        tv.setTextColor(Color.parseColor("#777777"));
        tv.setPadding(0, 24, 0, 0);
        tv.setGravity(android.view.Gravity.CENTER);
        layoutVisites.addView(tv);
    }

    // ── Chargement praticiens pour le spinner ─────────────────────────────────
    private void chargerPraticiens() {
        StringRequest req = new StringRequest(Request.Method.GET,
                API_BASE + "praticiens.php?token=" + token,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONArray arr = json.getJSONArray("praticiens");
                        // Cleared before refilling so the list never keeps entries from an earlier
                        // response.
                        listePraticiens.clear();
                        List<String> noms = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject p = arr.getJSONObject(i);
                            listePraticiens.add(p);
                            // Praticien labels read "nom prenom"; getString throws on a missing
                            // key, which sends the whole response to the catch.
                            noms.add(p.getString("nom") + " " + p.getString("prenom"));
                        }
                        // The adapter is built from noms, so spinner position i matches
                        // listePraticiens index i.
                        spinnerPraticien.setAdapter(new ArrayAdapter<>(this,
                                android.R.layout.simple_spinner_item, noms));
                    } catch (JSONException e) {
                        // Liste à moitié remplie sans spinner : la vider, sinon la soumission lirait l'index -1
                        listePraticiens.clear();
                        Toast.makeText(this, "Erreur de chargement des praticiens", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Erreur de chargement des praticiens", Toast.LENGTH_SHORT).show()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", "Bearer " + token);
                return h;
            }
        };
        requestQueue.add(req);
    }

    // ── Chargement visiteurs de l'équipe ─────────────────────────────────────
    private void chargerVisiteurs() {
        StringRequest req = new StringRequest(Request.Method.GET,
                API_BASE + "visiteurs_equipe.php?token=" + token,
                response -> {
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONArray arr = json.getJSONArray("visiteurs");
                        // Same pattern as the praticien loader: clear, refill in order, then set
                        // the adapter.
                        listeVisiteurs.clear();
                        List<String> noms = new ArrayList<>();
                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject u = arr.getJSONObject(i);
                            listeVisiteurs.add(u);
                            // Visitor labels read "prenom nom", the reverse of the praticien
                            // labels.
                            noms.add(u.getString("prenom") + " " + u.getString("nom"));
                        }
                        spinnerVisiteur.setAdapter(new ArrayAdapter<>(this,
                                android.R.layout.simple_spinner_item, noms));
                    } catch (JSONException e) {
                        // Emptied for the same reason as the praticien list, so the submit guard
                        // refuses to send.
                        listeVisiteurs.clear();
                        Toast.makeText(this, "Erreur de chargement des visiteurs", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Erreur de chargement des visiteurs", Toast.LENGTH_SHORT).show()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", "Bearer " + token);
                return h;
            }
        };
        requestQueue.add(req);
    }

    // ── Soumettre une visite ──────────────────────────────────────────────────
    private void soumettreVisite() {
        // Both lists stay empty until their loaders succeed or after a failed parse, so this stops
        // list.get from running on an empty list.
        if (listeVisiteurs.isEmpty() || listePraticiens.isEmpty()) {
            Toast.makeText(this, "Chargement en cours, réessayez.", Toast.LENGTH_SHORT).show();
            return;
        }
        String date  = etDate.getText().toString().trim();
        String heure = etHeure.getText().toString().trim();
        String lieu  = etLieu.getText().toString().trim();
        String motif = etMotif.getText().toString().trim();
        // Fields are trimmed first, so whitespace-only input counts as empty; the date and time
        // formats are not checked.
        if (date.isEmpty() || heure.isEmpty() || lieu.isEmpty() || motif.isEmpty()) {
            Toast.makeText(this, "Veuillez remplir tous les champs", Toast.LENGTH_SHORT).show();
            return;
        }
        // Positions index straight into the lists, which hold the same order as the spinner
        // labels.
        int posVisiteur  = spinnerVisiteur.getSelectedItemPosition();
        int posPraticien = spinnerPraticien.getSelectedItemPosition();
        try {
            // getString throws when an entry has no "id", which ends in the "Erreur interne" toast
            // and sends nothing.
            String idVisiteur  = listeVisiteurs.get(posVisiteur).getString("id");
            String idPraticien = listePraticiens.get(posPraticien).getString("id");
            StringRequest req = new StringRequest(Request.Method.POST,
                    API_BASE + "visites.php",
                    response -> {
                        Toast.makeText(this, "Visite planifiée !", Toast.LENGTH_SHORT).show();
                        // The inputs are cleared only on success, so a failed submission keeps
                        // what was typed.
                        etDate.setText(""); etHeure.setText(""); etLieu.setText(""); etMotif.setText("");
                        // Cleared before reloading so a failed reload shows only its error
                        // message, not stale cards.
                        layoutVisites.removeAllViews();
                        chargerVisites();
                    },
                    error -> Toast.makeText(this, "Erreur lors de la soumission", Toast.LENGTH_SHORT).show()) {
                @Override
                public Map<String, String> getHeaders() throws AuthFailureError {
                    Map<String, String> h = new HashMap<>();
                    h.put("Authorization", "Bearer " + token);
                    return h;
                }
                @Override
                protected Map<String, String> getParams() {
                    Map<String, String> p = new HashMap<>();
                    p.put("token", token);
                    p.put("id_visiteur", idVisiteur);
                    p.put("id_praticien", idPraticien);
                    p.put("date", date);
                    p.put("heure", heure);
                    p.put("lieu", lieu);
                    p.put("motif", motif);
                    return p;
                }
            };
            requestQueue.add(req);
        } catch (JSONException e) {
            Toast.makeText(this, "Erreur interne", Toast.LENGTH_SHORT).show();
        }
    }

    // ── Supprimer une visite ──────────────────────────────────────────────────
    private void supprimerVisite(String idVisite) {
        // The visit id goes in the query string; the response body is not read, so any successful
        // status counts as deleted.
        StringRequest req = new StringRequest(Request.Method.DELETE,
                API_BASE + "visites.php?token=" + token + "&id_visite=" + idVisite,
                response -> {
                    Toast.makeText(this, "Visite supprimée", Toast.LENGTH_SHORT).show();
                    // Same clear-then-reload order as after a submission.
                    layoutVisites.removeAllViews();
                    chargerVisites();
                },
                error -> Toast.makeText(this, "Erreur suppression", Toast.LENGTH_SHORT).show()) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", "Bearer " + token);
                return h;
            }
        };
        requestQueue.add(req);
    }
}
