/*
 * Lets the signed-in user list their own visit reports, submit new ones, and edit or delete those
 * not yet validated, all through one Volley queue talking to a remote PHP API. onCreate reads the
 * stored token, wires the views and starts three independent GET requests. Practitioners and
 * products fill the two spinners, and reports are drawn as cards in layoutRapports.
 * listePraticiens and listeProduits are kept index-aligned with their spinners, and
 * soumettreRapport relies on that to turn a selected position into an id. Each successful submit,
 * edit or delete calls chargerRapports again, so the cards are redrawn from the server's answer
 * rather than patched locally.
 */
package com.example.appli_mobile_gsb;

import android.content.SharedPreferences;
import android.graphics.Typeface;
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

import androidx.appcompat.app.AlertDialog;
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

public class RapportsActivity extends AppCompatActivity {

    /**
     * Session token read once in onCreate; it is an empty string when none was stored, and
     * requests still go out with that empty value.
     */
    String token;
    LinearLayout layoutRapports;
    ProgressBar progressRapports;
    Spinner spinnerPraticien, spinnerProduit;
    EditText etDate, etLieu, etBilan;
    Button btnSoumettre;
    RequestQueue requestQueue;

    /**
     * Slot 0 holds null for the spinner's placeholder entry, so spinner position n maps directly
     * to listePraticiens.get(n).
     */
    List<JSONObject> listePraticiens = new ArrayList<>();
    /**
     * Same layout as listePraticiens: slot 0 is null for the no-product entry, and position n maps
     * to listeProduits.get(n).
     */
    List<JSONObject> listeProduits = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rapports);

        SharedPreferences sp = getSharedPreferences("GSBPrefs", MODE_PRIVATE);
        token = sp.getString("token", "");

        layoutRapports = findViewById(R.id.layoutRapports);
        progressRapports = findViewById(R.id.progressRapports);
        spinnerPraticien = findViewById(R.id.spinnerPraticien);
        spinnerProduit = findViewById(R.id.spinnerProduit);
        etDate = findViewById(R.id.etDateRapport);
        etLieu = findViewById(R.id.etLieuRapport);
        etBilan = findViewById(R.id.etBilan);
        btnSoumettre = findViewById(R.id.btnSoumettreRapport);

        findViewById(R.id.btnRetour).setOnClickListener(v -> finish());
        btnSoumettre.setOnClickListener(v -> soumettreRapport());

        // The queue must exist before the three loaders run, since each adds its request to it;
        // their answers may arrive in any order.
        requestQueue = Volley.newRequestQueue(this);
        chargerPraticiens();
        chargerProduits();
        chargerRapports();
    }

    /**
     * Fetches the user's reports and rebuilds the card list; it runs at start and again after
     * every successful submit, edit or delete.
     */
    private void chargerRapports() {
        progressRapports.setVisibility(View.VISIBLE);

        StringRequest req = new StringRequest(Request.Method.GET,
                MainActivity.API_BASE + "rapports.php?token=" + token,
                response -> {
                    progressRapports.setVisibility(View.GONE);
                    try {
                        JSONObject json = new JSONObject(response);
                        JSONArray rapports = json.getJSONArray("rapports");
                        // The layout is cleared only after the body parsed into an object with a
                        // rapports array. If a later card fails to parse, the cards built so far
                        // stay and the error message is appended below them.
                        layoutRapports.removeAllViews();

                        if (rapports.length() == 0) {
                            ajouterMessage("Aucun rapport soumis.");
                            return;
                        }

                        for (int i = 0; i < rapports.length(); i++) {
                            ajouterCarteRapport(rapports.getJSONObject(i));
                        }

                    } catch (JSONException e) {
                        ajouterMessage("Erreur de chargement.");
                    }
                },
                error -> {
                    progressRapports.setVisibility(View.GONE);
                    // Existing cards are left in place, and the message is appended after them.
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
     * Builds one card for a report and appends it to layoutRapports. Missing fields fall back to
     * empty strings, and a missing statut counts as Soumis, so such a report shows as pending with
     * edit and delete buttons.
     */
    private void ajouterCarteRapport(JSONObject r) throws JSONException {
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

        // The two names are joined with a space and trimmed only when displayed, so a report with
        // neither name shows just "Dr ".
        String praticien = r.optString("praticien_prenom", "") + " " + r.optString("praticien_nom", "");
        String date = r.optString("date_visite", "");
        String bilan = r.optString("bilan", "");
        String statut = r.optString("statut", "Soumis");
        String idRapport = r.optString("id", "");
        // Only the exact string Validé marks a report as validated; any other value, including a
        // differently cased one, is shown as pending.
        boolean valide = "Validé".equals(statut);

        // Praticien
        TextView tvPraticien = new TextView(this);
        tvPraticien.setText("Dr " + praticien.trim());
        tvPraticien.setTextSize(15);
        tvPraticien.setTextColor(android.graphics.Color.parseColor("#263A4D"));
        tvPraticien.setTypeface(null, Typeface.BOLD);
        inner.addView(tvPraticien);

        addInfoLine(inner, "📅 " + date, "#555555");

        // Bilan résumé
        String bilanCourt = bilan.length() > 80 ? bilan.substring(0, 80) + "..." : bilan;
        addInfoLine(inner, bilanCourt, "#777777");

        // Produits
        JSONArray produits = r.optJSONArray("produits");
        if (produits != null && produits.length() > 0) {
            StringBuilder sb = new StringBuilder("💊 ");
            for (int i = 0; i < produits.length(); i++) {
                if (i > 0) sb.append(", ");
                JSONObject prod = produits.optJSONObject(i);
                if (prod != null) sb.append(prod.optString("nom", ""));
            }
            addInfoLine(inner, sb.toString(), "#9B59B6");
        }

        // Statut badge
        TextView tvStatut = new TextView(this);
        tvStatut.setText(valide ? "✅ Validé" : "⏳ En attente");
        tvStatut.setTextSize(12);
        tvStatut.setTextColor(android.graphics.Color.WHITE);
        tvStatut.setPadding(16, 4, 16, 4);
        tvStatut.setBackgroundColor(android.graphics.Color.parseColor(valide ? "#27AE60" : "#F39C12"));
        LinearLayout.LayoutParams statutParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        statutParams.setMargins(0, 8, 0, 0);
        tvStatut.setLayoutParams(statutParams);
        inner.addView(tvStatut);

        // Edit and delete are offered only while the report is not validated.
        if (!valide) {
            // Boutons Modifier + Supprimer
            LinearLayout rowBtns = new LinearLayout(this);
            rowBtns.setOrientation(LinearLayout.HORIZONTAL);
            LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            rowParams.setMargins(0, 12, 0, 0);
            rowBtns.setLayoutParams(rowParams);

            Button btnModifier = new Button(this);
            btnModifier.setText("✏️ Modifier");
            btnModifier.setAllCaps(false);
            btnModifier.setTextColor(android.graphics.Color.WHITE);
            btnModifier.setBackgroundColor(android.graphics.Color.parseColor("#F39C12"));
            LinearLayout.LayoutParams bpM = new LinearLayout.LayoutParams(
                    LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            bpM.setMargins(0, 0, 12, 0);
            btnModifier.setLayoutParams(bpM);
            // The full bilan is passed, not the 80-character version shown on the card, so the
            // edit starts from the complete text.
            btnModifier.setOnClickListener(v -> afficherDialogModifier(idRapport, bilan));
            rowBtns.addView(btnModifier);

            Button btnSupprimer = new Button(this);
            btnSupprimer.setText("🗑️ Supprimer");
            btnSupprimer.setAllCaps(false);
            btnSupprimer.setTextColor(android.graphics.Color.WHITE);
            btnSupprimer.setBackgroundColor(android.graphics.Color.parseColor("#E53935"));
            // Deletion runs only after the user confirms; Annuler just closes the dialog.
            btnSupprimer.setOnClickListener(v ->
                new AlertDialog.Builder(this)
                    .setTitle("Confirmation")
                    .setMessage("Supprimer ce rapport ?")
                    .setPositiveButton("Supprimer", (d, w) -> supprimerRapport(idRapport))
                    .setNegativeButton("Annuler", null)
                    .show()
            );
            rowBtns.addView(btnSupprimer);

            inner.addView(rowBtns);
        }

        card.addView(inner);
        layoutRapports.addView(card);
    }

    /**
     * Shows a dialog prefilled with the current bilan; Enregistrer sends the trimmed text through
     * modifierRapport.
     */
    private void afficherDialogModifier(String idRapport, String bilanActuel) {
        LinearLayout layout = new LinearLayout(this);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(48, 24, 48, 24);

        TextView label = new TextView(this);
        label.setText("Modifier le bilan :");
        label.setTextSize(14);
        label.setTextColor(android.graphics.Color.parseColor("#263A4D"));
        layout.addView(label);

        EditText etBilanEdit = new EditText(this);
        etBilanEdit.setText(bilanActuel);
        etBilanEdit.setMinLines(4);
        etBilanEdit.setMaxLines(8);
        etBilanEdit.setGravity(android.view.Gravity.TOP);
        etBilanEdit.setInputType(android.text.InputType.TYPE_CLASS_TEXT | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE);
        etBilanEdit.setBackground(getDrawable(android.R.drawable.edit_text));
        LinearLayout.LayoutParams etParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        etParams.setMargins(0, 12, 0, 0);
        etBilanEdit.setLayoutParams(etParams);
        layout.addView(etBilanEdit);

        new AlertDialog.Builder(this)
            .setTitle("✏️ Modifier le rapport")
            .setView(layout)
            .setPositiveButton("Enregistrer", (dialog, which) -> {
                String nouveauBilan = etBilanEdit.getText().toString().trim();
                // An empty or whitespace-only bilan is rejected locally with a toast, and no
                // request is sent.
                if (nouveauBilan.isEmpty()) {
                    Toast.makeText(this, "Le bilan ne peut pas être vide", Toast.LENGTH_SHORT).show();
                    return;
                }
                modifierRapport(idRapport, nouveauBilan);
            })
            .setNegativeButton("Annuler", null)
            .show();
    }

    /**
     * Sends the new bilan as a form POST marked as PUT through _method, both in the query string
     * and in the body. The token goes in the query, the body and the Authorization header.
     */
    private void modifierRapport(String idRapport, String nouveauBilan) {
        StringRequest req = new StringRequest(Request.Method.POST,
                MainActivity.API_BASE + "rapports.php?token=" + token + "&_method=PUT",
                response -> {
                    // Any successful HTTP answer counts as success; the response body is not read.
                    Toast.makeText(this, "Rapport modifié !", Toast.LENGTH_SHORT).show();
                    // Clearing first leaves the list empty while the reload runs; chargerRapports
                    // clears it again when its answer arrives.
                    layoutRapports.removeAllViews();
                    chargerRapports();
                },
                error -> Toast.makeText(this, "Erreur lors de la modification", Toast.LENGTH_SHORT).show()) {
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
                p.put("id_rapport", idRapport);
                p.put("bilan", nouveauBilan);
                p.put("_method", "PUT");
                return p;
            }
        };
        requestQueue.add(req);
    }

    /**
     * Appends one 13 sp coloured line to a card, with a 4-pixel top margin separating it from the
     * line above.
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
     * Appends a centred grey message without clearing layoutRapports, so a caller that wants the
     * message alone must clear the layout first.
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

    /**
     * Fills the practitioner spinner. The placeholder name at position 0 is paired with the null
     * pushed into listePraticiens, so both lists grow together.
     */
    private void chargerPraticiens() {
        StringRequest req = new StringRequest(Request.Method.GET,
                MainActivity.API_BASE + "praticiens.php?token=" + token,
                response -> {
                    try {
                        JSONArray arr = new JSONObject(response).getJSONArray("praticiens");
                        listePraticiens.clear();
                        List<String> noms = new ArrayList<>();
                        noms.add("-- Choisir un praticien --");
                        listePraticiens.add(null);

                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject p = arr.getJSONObject(i);
                            listePraticiens.add(p);
                            // With two practitioners, noms becomes [placeholder, "Nom1 Prenom1",
                            // "Nom2 Prenom2"] and listePraticiens becomes [null, p1, p2]. A
                            // missing nom or prenom throws into the catch; the spinner then gets
                            // no new adapter, while listePraticiens keeps the entries added so
                            // far.
                            noms.add(p.getString("nom") + " " + p.getString("prenom"));
                        }
                        spinnerPraticien.setAdapter(new ArrayAdapter<>(this,
                                android.R.layout.simple_spinner_item, noms));
                    } catch (JSONException e) {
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

    /**
     * Follows the chargerPraticiens pattern for products, except that position 0 means "no
     * product", which soumettreRapport accepts.
     */
    private void chargerProduits() {
        StringRequest req = new StringRequest(Request.Method.GET,
                MainActivity.API_BASE + "produits.php?token=" + token,
                response -> {
                    try {
                        JSONArray arr = new JSONObject(response).getJSONArray("produits");
                        listeProduits.clear();
                        List<String> noms = new ArrayList<>();
                        noms.add("-- Aucun produit --");
                        listeProduits.add(null);

                        for (int i = 0; i < arr.length(); i++) {
                            JSONObject p = arr.getJSONObject(i);
                            listeProduits.add(p);
                            // Only nom is displayed, and a product without one fails the whole
                            // load the same way.
                            noms.add(p.getString("nom"));
                        }
                        spinnerProduit.setAdapter(new ArrayAdapter<>(this,
                                android.R.layout.simple_spinner_item, noms));
                    } catch (JSONException e) {
                        Toast.makeText(this, "Erreur de chargement des produits", Toast.LENGTH_SHORT).show();
                    }
                },
                error -> Toast.makeText(this, "Erreur de chargement des produits", Toast.LENGTH_SHORT).show()) {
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
     * Checks the form, maps the spinner choices to ids and posts a new report. On success it
     * clears the three text fields and reloads the list, leaving both spinner selections as they
     * were.
     */
    private void soumettreRapport() {
        int posPraticien = spinnerPraticien.getSelectedItemPosition();
        // Position négative tant que la liste des praticiens n'est pas chargée
        if (posPraticien <= 0 || listePraticiens.get(posPraticien) == null) {
            Toast.makeText(this, "Veuillez sélectionner un praticien", Toast.LENGTH_SHORT).show();
            return;
        }

        String date = etDate.getText().toString().trim();
        String lieu = etLieu.getText().toString().trim();
        String bilan = etBilan.getText().toString().trim();

        // Date, place and bilan are only checked for being non-empty after trimming; their format
        // is not checked here.
        if (date.isEmpty() || lieu.isEmpty() || bilan.isEmpty()) {
            Toast.makeText(this, "Tous les champs sont requis", Toast.LENGTH_SHORT).show();
            return;
        }

        try {
            // A practitioner object without an id throws here, which ends in the Erreur interne
            // toast and sends nothing.
            String idPraticien = listePraticiens.get(posPraticien).getString("id");
            int posProduit = spinnerProduit.getSelectedItemPosition();
            // It stays empty when no product is chosen, so the server receives an empty produits
            // field; at most one product id is ever sent.
            String idProduit = "";
            if (posProduit > 0 && listeProduits.get(posProduit) != null) {
                idProduit = listeProduits.get(posProduit).getString("id");
            }
            // The anonymous request class can capture only effectively final locals, and idProduit
            // is reassigned above, hence this copy.
            final String idProduitFinal = idProduit;

            // This POST carries the token in the header and the form body only, not in the URL.
            StringRequest req = new StringRequest(Request.Method.POST,
                    MainActivity.API_BASE + "rapports.php",
                    response -> {
                        Toast.makeText(this, "Rapport soumis !", Toast.LENGTH_SHORT).show();
                        etDate.setText("");
                        etLieu.setText("");
                        etBilan.setText("");
                        chargerRapports();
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
                    p.put("id_praticien", idPraticien);
                    p.put("date_visite", date);
                    p.put("lieu_visite", lieu);
                    p.put("bilan", bilan);
                    p.put("produits", idProduitFinal);
                    return p;
                }
            };
            requestQueue.add(req);

        } catch (JSONException e) {
            Toast.makeText(this, "Erreur interne", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Deletes by id with an HTTP DELETE. The token and the id go in the query string because this
     * request has no form body; the list is reloaded on success.
     */
    private void supprimerRapport(String idRapport) {
        StringRequest req = new StringRequest(Request.Method.DELETE,
                MainActivity.API_BASE + "rapports.php?token=" + token + "&id_rapport=" + idRapport,
                response -> {
                    Toast.makeText(this, "Rapport supprimé", Toast.LENGTH_SHORT).show();
                    chargerRapports();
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
