package com.example.appli_mobile_gsb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AppCompatActivity {

    public static final String API_BASE = "https://gsb-api.example/Gsb_Appli_Web/api/";

    // Déclaration des variables pour les éléments de la vue
    EditText etEmail, etPassword;
    Button btnLogin;
    ProgressBar progressBar;

    // Déclaration de la file d'attente pour les requêtes HTTP
    // Les requêtes réseau sont exécutées via une RequestQueue "une file d'attente" de Volley.

    RequestQueue requestQueue;

    // Clés SharedPreferences
    public static final String PREFS_NAME  = "GSBPrefs";
    public static final String KEY_TOKEN   = "token";
    public static final String KEY_ROLE    = "role";
    public static final String KEY_NOM     = "nom";
    public static final String KEY_PRENOM  = "prenom";
    public static final String KEY_EMAIL   = "email";
    public static final String KEY_ID      = "id";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        // Vérifier si l'utilisateur est déjà connecté
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs.contains(KEY_TOKEN)) {
            goToDashboard();
            return;
        }
        setContentView(R.layout.activity_main);

        // Lier les variables aux éléments de la vue
        etEmail    = findViewById(R.id.etEmail);
        etPassword = findViewById(R.id.etPassword);
        btnLogin   = findViewById(R.id.btnLogin);
        progressBar= findViewById(R.id.progressBar);

        requestQueue = Volley.newRequestQueue(this);

        btnLogin.setOnClickListener(v -> {
            String email = etEmail.getText().toString().trim();
            String pass  = etPassword.getText().toString();

            if (email.isEmpty()) {
                etEmail.setError("Email requis");
                return;
            }
            if (pass.isEmpty()) {
                etPassword.setError("Mot de passe requis");
                return;
            }
            loginRequest(email, pass);
        });

    }
    // Fonction pour envoyer une requête de connexion à l'API
    private void loginRequest(String email, String pass) {
        // Afficher un indicateur de chargement
        btnLogin.setEnabled(false);
        progressBar.setVisibility(View.VISIBLE);

        // La requête se fait en POST pour envoyer l'email et le mot de passe dans le corps de la requête.

        StringRequest request = new StringRequest(Request.Method.POST,
                API_BASE + "login.php",

                // Gestion de la réponse
                response -> {
                    progressBar.setVisibility(View.GONE);
                    btnLogin.setEnabled(true);
                    try {
                        JSONObject json = new JSONObject(response);
                        int status = json.getInt("status");

                        // Vérifier la réponse et sauvegarder les informations utilisateur
                        if (status == 200) {
                            // Sauvegarder les infos utilisateur
                            SharedPreferences.Editor editor = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit();
                            editor.putString(KEY_TOKEN,  json.getString("token"));
                            editor.putInt   (KEY_ID,     json.getInt("id"));
                            editor.putString(KEY_PRENOM, json.getString("firstName"));
                            editor.putString(KEY_NOM,    json.getString("lastName"));
                            editor.putString(KEY_EMAIL,  json.getString("email"));
                            editor.putString(KEY_ROLE,   json.getString("role"));
                            editor.apply();
                            goToDashboard();
                        } else {
                            Toast.makeText(this, json.optString("message", "Identifiants incorrects"), Toast.LENGTH_LONG).show();
                        }
                    } catch (JSONException e) {
                        Toast.makeText(this, "Erreur de réponse serveur", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> {
                    progressBar.setVisibility(View.GONE);
                    btnLogin.setEnabled(true);
                    Toast.makeText(this, "Erreur réseau. Vérifiez votre connexion.", Toast.LENGTH_LONG).show();
                }
        ) {
            // Envoyer les paramètres email et mot de passe dans le corps de la requête POST
            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<>();
                params.put("email", email);
                params.put("password", pass);
                return params;
            }
        };

        // Ajouter la requête à la file d'attente pour son exécution

        requestQueue.add(request);
    }

    // Fonction pour aller au tableau de bord (utilisateur déjà connecté ou connexion réussie)
    private void goToDashboard() {
        startActivity(new Intent(this, DashboardActivity.class));
        finish();
    }
}
