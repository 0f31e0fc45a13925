package com.example.appli_mobile_gsb;

import org.json.JSONObject;

// Liste des produits (Responsable et Admin) : l'écran des praticiens sur produits.php
public class ProduitsActivity extends PraticiensActivity {

    @Override
    String ressource() {
        return "produits";
    }

    @Override
    String libelle(JSONObject p) {
        return p.optString("nom", "");
    }
}
