package com.example.appli_mobile_gsb;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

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

public class InscriptionActivity extends AppCompatActivity {

  // Init variables
  //Les listes déroulantes (spinners) pour le rôle et la région
    Spinner spinnerRole, spinnerRegion;
    EditText etNom, etPrenom, etEmail, etMdp, etMdpConfirm;
    Button btnCreer;
    TextView tvMessage;

    // Les rôles sont définis en dur, les régions sont récupérées depuis l'API.
    final String[] roles = {"Visiteur", "Delegue", "Responsable", "Admin"};

     // On stocke la liste des régions pour pouvoir retrouver l'id correspondant au nom sélectionné dans le spinnerRegion.
    List<JSONObject> listeRegions = new ArrayList<>();

    RequestQueue requestQueue;
    String token;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_inscription);

        // Récupérer le token de l'utilisateur connecté pour les appels API
        token = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE)
                .getString(MainActivity.KEY_TOKEN, "");

        // Lier les variables aux éléments de la vue
        spinnerRole   = findViewById(R.id.spinnerRole);
        spinnerRegion = findViewById(R.id.spinnerRegion);
        etNom      = findViewById(R.id.etNomInscription);
        etPrenom   = findViewById(R.id.etPrenomInscription);
        etEmail    = findViewById(R.id.etEmailInscription);
        etMdp      = findViewById(R.id.etMdpInscription);
        etMdpConfirm = findViewById(R.id.etMdpConfirm);
        btnCreer   = findViewById(R.id.btnCreerCompte);
        tvMessage  = findViewById(R.id.tvMessageInscription);

        // Remplir le spinner des rôles directement avec les valeurs définies en dur
        spinnerRole.setAdapter(new ArrayAdapter<>(this,
                android.R.layout.simple_spinner_item, roles));

        findViewById(R.id.btnRetour).setOnClickListener(v -> finish());

        btnCreer.setOnClickListener(v -> creerCompte());

        requestQueue = Volley.newRequestQueue(this);

        // On charge les régions disponibles depuis l'API.
        // En cas d'erreur, on affiche une liste de régions statiques par défaut pour que le formulaire reste utilisable.
        chargerRegions();
    }


    // Charger la liste des régions depuis l'API pour remplir le spinner des régions
    private void chargerRegions() {
        StringRequest req = new StringRequest(Request.Method.GET,
                MainActivity.API_BASE + "regions.php?token=" + token,
                response -> {
                    try {
                        JSONArray arr = new JSONObject(response).getJSONArray("regions");
                        listeRegions.clear();
                        List<String> noms = new ArrayList<>();
                        noms.add("-- Aucune région --");
                        listeRegions.add(null); // index 0 = aucune région

                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject r = arr.getJSONObject(i);
                            listeRegions.add(r);
                            noms.add(r.getString("nom"));
                        }
                        spinnerRegion.setAdapter(new ArrayAdapter<>(this,
                                android.R.layout.simple_spinner_item, noms));
                    } catch (JSONException e) {
                        afficherMessage("Erreur de chargement des régions.", false);
                    }
                },
                error -> {
                    // Si l'API est indisponible, on affiche des régions statiques par défaut
                    String[] regionsStatiques = {"-- Aucune région --", "Nord", "Sud", "Est", "Ouest"};
                    spinnerRegion.setAdapter(new ArrayAdapter<>(this,
                            android.R.layout.simple_spinner_item, regionsStatiques));
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", "Bearer " + token);
                return h;
            }
        };
        requestQueue.add(req);
    }


    // Fonction pour envoyer la requête d'inscription à l'API après validation locale des champs.
    private void creerCompte() {
        String nom     = etNom.getText().toString().trim();
        String prenom  = etPrenom.getText().toString().trim();
        String email   = etEmail.getText().toString().trim();
        String mdp     = etMdp.getText().toString();
        String mdp2    = etMdpConfirm.getText().toString();
        String role    = roles[spinnerRole.getSelectedItemPosition()];

        // Validation locale
        if (nom.isEmpty() || prenom.isEmpty() || email.isEmpty() || mdp.isEmpty()) {
            afficherMessage("Tous les champs sont requis.", false);
            return;
        }
        if (!mdp.equals(mdp2)) {
            afficherMessage("Les mots de passe ne correspondent pas.", false);
            return;
        }


        // Récupérer l'id de la région sélectionnée
        int posRegion = spinnerRegion.getSelectedItemPosition();
        String idRegion = "";
        if (posRegion > 0 && posRegion < listeRegions.size() && listeRegions.get(posRegion) != null) {
            try { idRegion = listeRegions.get(posRegion).getString("id"); }
            catch (JSONException ignored) {}
        }
        // Une région par défaut (API indisponible) n'a pas d'id : le compte ne doit pas être créé sans elle
        if (posRegion > 0 && idRegion.isEmpty()) {
            afficherMessage("Région inconnue du serveur : choisissez « -- Aucune région -- » ou réessayez plus tard.", false);
            return;
        }

        btnCreer.setEnabled(false);
        String idRegionFinal = idRegion;

        StringRequest req = new StringRequest(Request.Method.POST,
                MainActivity.API_BASE + "inscription.php",
                response -> {
                    btnCreer.setEnabled(true);
                    try {
                        JSONObject json = new JSONObject(response);
                        boolean ok = json.getInt("status") == 201;
                        afficherMessage(json.getString("message"), ok);
                        if (ok) {
                            // Vider le formulaire après succès
                            etNom.setText(""); etPrenom.setText(""); etEmail.setText("");
                            etMdp.setText(""); etMdpConfirm.setText("");
                            spinnerRegion.setSelection(0);
                        }
                    } catch (JSONException e) {
                        afficherMessage("Erreur de réponse serveur.", false);
                    }
                },
                error -> {
                    btnCreer.setEnabled(true);
                    afficherMessage("Erreur réseau.", false);
                }
        ) {
            @Override
            public Map<String, String> getHeaders() throws AuthFailureError {
                Map<String, String> h = new HashMap<>();
                h.put("Authorization", "Bearer " + token);
                return h;
            }
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> p = new HashMap<>();
                p.put("token",  token);
                p.put("nom",    nom);
                p.put("prenom", prenom);
                p.put("email",  email);
                p.put("mdp",    mdp);
                p.put("role",   role);
                if (!idRegionFinal.isEmpty()) p.put("id_region", idRegionFinal);
                return p;
            }
        };
        requestQueue.add(req);
    }

    private void afficherMessage(String msg, boolean succes) {
        tvMessage.setText(msg);
        tvMessage.setTextColor(Color.parseColor(succes ? "#27AE60" : "#E53935"));
        tvMessage.setVisibility(View.VISIBLE);
    }
}
