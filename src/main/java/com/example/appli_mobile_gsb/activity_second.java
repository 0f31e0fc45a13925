/*
 * Home screen shown after login: it greets the user with the name and role read from shared
 * preferences under MainActivity's keys, and its logout card wipes that session and returns to the
 * login screen.
 */
package com.example.appli_mobile_gsb;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;

public class activity_second extends AppCompatActivity {

    // Élément de l'interface graphique
    TextView tvWelcome, tvRole;
    /**
     * Only cardDeconnexion gets a click listener in this class.
     */
    CardView cardVisites, cardPraticiens, cardProduits, cardDeconnexion;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_second);

        // Reliaison des éléments avec l'interface graphique
        tvWelcome = findViewById(R.id.tvWelcome);
        tvRole    = findViewById(R.id.tvRole);
        cardVisites      = findViewById(R.id.cardVisites);
        cardPraticiens   = findViewById(R.id.cardPraticiens);
        cardProduits     = findViewById(R.id.cardProduits);
        cardDeconnexion  = findViewById(R.id.cardDeconnexion);

        // Récuperer la session en cours
        SharedPreferences prefs = getSharedPreferences(MainActivity.PREFS_NAME, MODE_PRIVATE);
        // Without a stored session the defaults give "Bonjour Utilisateur ." and the role
        // "Inconnu".
        String firstName  = prefs.getString(MainActivity.KEY_PRENOM, "Utilisateur");
        String lastName   = prefs.getString(MainActivity.KEY_NOM, "");
        String role       = prefs.getString(MainActivity.KEY_ROLE, "Inconnu");

        // Afficher les données dans l'interface graphique
        tvWelcome.setText("Bonjour " + firstName + " " + lastName + ".");
        tvRole.setText("Vous êtes connecté en tant que : " + role);

        // Déconnexion
        cardDeconnexion.setOnClickListener(v -> {
            // clear removes every key in this preferences file, and apply writes the change
            // asynchronously.
            prefs.edit().clear().apply();
            Intent loginIntent = new Intent(activity_second.this, MainActivity.class);
            startActivity(loginIntent);
            // finish removes this screen, so pressing back on the login screen does not return
            // here.
            finish();
        });

    }
}
