/*
 * Lists the reports of the user's team and lets the user validate the pending ones. onCreate reads
 * the stored token and calls chargerRapports, which fetches rapports_equipe.php and draws one card
 * per report. Each pending card carries a button that posts the report id to valider_rapport.php.
 * A successful validation clears the list and fetches it again, so the card's new state comes from
 * the server. All requests share one Volley queue and send the token as a Bearer header.
 */
package com.example.appli_mobile_gsb;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ValiderRapportsActivity extends AppCompatActivity {

    /**
     * Read once in onCreate; it is an empty string when no token was stored.
     */
    String token;
    LinearLayout layoutRapports;
    ProgressBar progressValider;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_valider_rapports);

        SharedPreferences sp = getSharedPreferences("GSBPrefs", MODE_PRIVATE);
        token = sp.getString("token", "");

        layoutRapports = findViewById(R.id.layoutRapportsEquipe);
        progressValider = findViewById(R.id.progressValider);
        findViewById(R.id.btnRetour).setOnClickListener(v -> finish());

        requestQueue = Volley.newRequestQueue(this);
        chargerRapports();
    }

    /**
     * Rebuilds layoutRapports from the server list. The layout is cleared only after the response
     * parses; a JSONException while building cards, including one from ajouterCarte, leaves the
     * cards built so far with an error message after them.
     */
    private void chargerRapports() {
        progressValider.setVisibility(View.VISIBLE);
        StringRequest req = new StringRequest(Request.Method.GET,
                MainActivity.API_BASE + "rapports_equipe.php?token=" + token,
                response -> {
                    progressValider.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONArray rapports = json.getJSONArray("rapports");
                        layoutRapports.removeAllViews();

                        if (rapports.length() == 0) {
                            ajouterMessage("Aucun rapport à valider.");
                            return;
                        }

                        for (int i = 0; i < rapports.length(); i++) {
                            ajouterCarte(rapports.getJSONObject(i));
                        }
                    } catch (JSONException e) {
                        ajouterMessage("Erreur de chargement.");
                    }
                },
                error -> {
                    // On network failure the old cards stay, and the message is appended after
                    // them.
                    progressValider.setVisibility(View.GONE);
                    ajouterMessage("Erreur réseau.");
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", "Bearer " + token);
                return h;
            }
        };
        requestQueue.add(req);
    }

    /**
     * Builds one card with the visitor, practitioner, date, shortened bilan and products, then
     * either a Validé label or a validation button. Missing fields default to empty strings, and a
     * missing statut counts as Soumis, so that report gets a button.
     */
    private void ajouterCarte(JSONObject r) throws JSONException {
        CardView card = new CardView(this);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        cp.setMargins(0, 0, 0, 12);
        card.setLayoutParams(cp);
        card.setRadius(8f);
        card.setCardElevation(4f);

        LinearLayout inner = new LinearLayout(this);
        inner.setOrientation(LinearLayout.VERTICAL);
        inner.setPadding(32, 24, 32, 24);

        String visiteur = r.optString("visiteur_prenom", "") + " " + r.optString("visiteur_nom", "");
        String praticien = r.optString("praticien_prenom", "") + " " + r.optString("praticien_nom", "");
        String date = r.optString("date_visite", "");
        String bilan = r.optString("bilan", "");
        String statut = r.optString("statut", "Soumis");
        String idRapport = r.optString("id", "");
        // Only an exact Validé statut replaces the button with the label.
        boolean valide = "Validé".equals(statut);

        // Visiteur
        TextView tvVisiteur = new TextView(this);
        tvVisiteur.setText("Visiteur : " + visiteur.trim());
        tvVisiteur.setTextSize(15);
        tvVisiteur.setTextColor(android.graphics.Color.parseColor("#263A4D"));
        tvVisiteur.setTypeface(null, Typeface.BOLD);
        inner.addView(tvVisiteur);

        addInfoLine(inner, "Dr " + praticien.trim(), "#3FA0DF");
        addInfoLine(inner, "📅 " + date, "#555555");

        // The cut here is at 100 characters: a 150-character bilan shows its first 100 plus "...",
        // while one of exactly 100 is shown whole.
        String bilanCourt = bilan.length() > 100 ? bilan.substring(0, 100) + "..." : bilan;
        addInfoLine(inner, bilanCourt, "#777777");

        // Produits
        JSONArray produits = r.optJSONArray("produits");
        if (produits != null && produits.length() > 0) {
            StringBuilder sb = new StringBuilder("💊 ");
            for (int i = 0; i < produits.length(); i++) {
                if (i > 0) sb.append(", ");
                // Products are read as plain strings here, so ["A", "B"] renders as "💊 A, B".
                sb.append(produits.getString(i));
            }
            addInfoLine(inner, sb.toString(), "#9B59B6");
        }

        // Statut
        if (valide) {
            TextView tvValide = new TextView(this);
            tvValide.setText("✅ Validé");
            tvValide.setTextSize(13);
            tvValide.setTextColor(android.graphics.Color.parseColor("#27AE60"));
            tvValide.setTypeface(null, Typeface.BOLD);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            lp.setMargins(0, 8, 0, 0);
            tvValide.setLayoutParams(lp);
            inner.addView(tvValide);
        } else {
            Button btnValider = new Button(this);
            btnValider.setText("✅ Valider ce rapport");
            btnValider.setAllCaps(false);
            btnValider.setTextColor(android.graphics.Color.WHITE);
            btnValider.setBackgroundColor(android.graphics.Color.parseColor("#27AE60"));
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            bp.setMargins(0, 12, 0, 0);
            btnValider.setLayoutParams(bp);
            // The button itself is passed so that validerRapport can disable it during the request
            // and restore it on failure.
            btnValider.setOnClickListener(v -> validerRapport(idRapport, btnValider));
            inner.addView(btnValider);
        }

        card.addView(inner);
        layoutRapports.addView(card);
    }

    /**
     * Appends a 13 sp coloured line to a card, with a 4-pixel top margin.
     */
    private void addInfoLine(LinearLayout parent, String text, String colorHex) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextSize(13);
        tv.setTextColor(android.graphics.Color.parseColor(colorHex));
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        lp.setMargins(0, 4, 0, 0);
        tv.setLayoutParams(lp);
        parent.addView(tv);
    }

    /**
     * Appends a centred grey message without clearing the layout; chargerRapports clears it first
     * on the empty-list path.
     */
    private void ajouterMessage(String msg) {
        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(14);
        tv.setTextColor(android.graphics.Color.parseColor("#777777"));
        tv.setPadding(0, 24, 0, 0);
        tv.setGravity(android.view.Gravity.CENTER);
        layoutRapports.addView(tv);
    }

    private void validerRapport(String idRapport, Button btn) {
        // Disabling first keeps repeated taps from sending the same validation again while the
        // request is in flight.
        btn.setEnabled(false);
        btn.setText("Validation...");

        StringRequest req = new StringRequest(Request.Method.POST,
                MainActivity.API_BASE + "valider_rapport.php",
                response -> {
                    Toast.makeText(this, "Rapport validé !", Toast.LENGTH_SHORT).show();
                    // Any successful HTTP answer is taken as validated without reading the body.
                    // The whole list is rebuilt, so this card now shows its Validé label.
                    layoutRapports.removeAllViews();
                    chargerRapports();
                },
                error -> {
                    // Restores the original label and enabled state so the user can retry.
                    btn.setEnabled(true);
                    btn.setText("✅ Valider ce rapport");
                    Toast.makeText(this, "Erreur lors de la validation", Toast.LENGTH_SHORT).show();
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", "Bearer " + token);
                return h;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                // The token is sent in the form body as well as in the Bearer header; the URL
                // carries neither the token nor the id.
                p.put("token", token);
                p.put("id_rapport", idRapport);
                return p;
            }
        };
        requestQueue.add(req);
    }
}
