/*
 * Fetches a list from the API and shows each element as a card. onCreate reads the session token
 * from shared preferences, wires the back button, creates a Volley queue and calls chargerListe.
 * chargerListe sends a GET to API_BASE + ressource() + ".php" and carries the token both in the
 * query string and as a Bearer header. It then reads the JSON array stored under the key named by
 * ressource() and turns each element into a card through libelle. A subclass overrides only those
 * two methods to reuse the whole flow, as ProduitsActivity does. An empty result, a parse failure
 * and a network error each add a grey, centred message to the same container.
 */
package com.example.appli_mobile_gsb;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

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

// Liste des praticiens (Responsable et Admin) ; ProduitsActivity reprend cet écran pour les produits
public class PraticiensActivity extends AppCompatActivity {

    /**
     * Read once in onCreate; if no session is stored it is the empty string, and the request is
     * still sent with an empty token.
     */
    String token;
    LinearLayout layoutListe;
    ProgressBar progressListe;
    RequestQueue requestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_liste);

        SharedPreferences sp = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
        token = sp.getString(MainActivity.KEY_TOKEN, "");

        layoutListe = findViewById(R.id.layoutListe);
        progressListe = findViewById(R.id.progressListe);
        findViewById(R.id.btnRetour).setOnClickListener(v -> finish());

        // The queue must exist before chargerListe runs, and the views must already be found,
        // because the callbacks write to layoutListe and progressListe.
        requestQueue = Volley.newRequestQueue(this);
        chargerListe();
    }

    // Nom de la liste dans l'API : "praticiens" -> praticiens.php
    String ressource() {
        // One string names both the endpoint and the JSON key that holds the array, so an override
        // changes both: "produits" requests produits.php and reads {"produits": [...]}.
        return "praticiens";
    }

    // Texte de la carte d'un élément
    String libelle(JSONObject p) {
        // optString with a "" default keeps a missing field from throwing; a missing first name
        // gives "Dr  Dupont", with two spaces.
        return "Dr " + p.optString("prenom", "") + " " + p.optString("nom", "");
    }

    private void chargerListe() {
        progressListe.setVisibility(View.VISIBLE);
        StringRequest req = new StringRequest(Request.Method.GET,
                MainActivity.API_BASE + ressource() + ".php?token=" + token,
                response -> {
                    // Hidden before parsing, so the spinner also disappears when parsing fails.
                    progressListe.setVisibility(View.GONE);
                    try {
                        // Throws JSONException if the body is not an object or the key is missing
                        // or not an array; the catch below then shows the load error.
                        JSONArray elements = new JSONObject(response).getJSONArray(ressource());
                        // Cleared only after a successful parse, so a malformed body leaves the
                        // earlier views in place and the error message is appended below them.
                        layoutListe.removeAllViews();
                        if (elements.length() == 0) {
                            ajouterMessage("Aucun élément trouvé.");
                            return;
                        }
                        for (int i = 0; i < elements.length(); i++) {
                            // getJSONObject throws on a non-object element; cards already added
                            // stay, followed by the error message.
                            ajouterCarte(libelle(elements.getJSONObject(i)));
                        }
                    } catch (JSONException e) {
                        ajouterMessage("Erreur de chargement.");
                    }
                },
                error -> {
                    progressListe.setVisibility(View.GONE);
                    // Network and HTTP errors append the message without clearing the list.
                    ajouterMessage("Erreur réseau.");
                }) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = new HashMap<>();
                // Sent on every request, in addition to the token query parameter.
                h.put("Authorization", "Bearer " + token);
                return h;
            }
        };
        requestQueue.add(req);
    }

    private void ajouterCarte(String texte) {
        CardView card = new CardView(this);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        // Margins are in pixels: 12 px under each card separates it from the next.
        cp.setMargins(0, 0, 0, 12);
        card.setLayoutParams(cp);
        card.setRadius(8f);
        card.setCardElevation(4f);

        TextView tv = new TextView(this);
        tv.setText(texte);
        tv.setTextSize(15);
        tv.setTextColor(android.graphics.Color.parseColor("#263A4D"));
        tv.setTypeface(null, Typeface.BOLD);
        tv.setPadding(32, 24, 32, 24);

        card.addView(tv);
        layoutListe.addView(card);
    }

    private void ajouterMessage(String msg) {
        TextView tv = new TextView(this);
        tv.setText(msg);
        tv.setTextSize(14);
        tv.setTextColor(android.graphics.Color.parseColor("#777777"));
        tv.setPadding(0, 24, 0, 0);
        tv.setGravity(android.view.Gravity.CENTER);
        layoutListe.addView(tv);
    }
}
