/*
 * Drives the report screens for a visitor and for a delegate against the API server started by the
 * base class. carte finds a card in a list by text it contains, and modifier edits a card's report
 * through its dialog. The visitor test creates, edits and deletes a report and returns the list to
 * its starting size. The delegate test validates a team report and then logs in as that report's
 * visitor to see the new status there.
 */
package com.example.appli_mobile_gsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

// Jobs 6 et 7 : les rapports du visiteur, et leur validation par le délégué
@RunWith(RobolectricTestRunner.class)
public class RapportsTest extends ApiStandIn {

    // La carte de la liste qui contient ce texte
    static View carte(ViewGroup liste, String contenu) {
        // Searches only the direct children, each one a card, and returns the first whose texts
        // contain the string, so the text passed in must be unique to one card.
        for (int i = 0; i < liste.getChildCount(); i++) {
            if (texte(liste.getChildAt(i)).contains(contenu)) return liste.getChildAt(i);
        }
        // The failure lists every text in the list, which shows what was actually on screen.
        throw new AssertionError("Pas de carte « " + contenu + " » dans :\n" + texte(liste));
    }

    // Ouvre le dialogue de modification, y tape le bilan et enregistre
    static void modifier(View carte, String bilan) {
        // The button is found by its label among the card's texts.
        bouton(carte, "✏️ Modifier").performClick();
        // The most recent dialog is the one this click just opened.
        AlertDialog dialogue = (AlertDialog) ShadowDialog.getLatestDialog();
        // Fills every EditText in the dialog's view tree with the given report text.
        for (TextView tv : textes(dialogue.getWindow().getDecorView())) {
            if (tv instanceof EditText) tv.setText(bilan);
        }
        dialogue.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idle runs the work the click posted; when the save goes to the server, the caller still
        // has to wait with attendre.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void visiteurSoumetModifieEtSupprimeUnRapport() throws Exception {
        connecter("visiteur@gsb.fr", "visit2024");
        RapportsActivity ecran = ouvrir(RapportsActivity.class);
        ViewGroup liste = ecran.findViewById(R.id.layoutRapports);
        Spinner praticiens = ecran.findViewById(R.id.spinnerPraticien);
        Spinner produits = ecran.findViewById(R.id.spinnerProduit);
        // The visitor's two existing reports and both spinners must be loaded before the form is
        // used.
        attendre(() -> liste.getChildCount() == 2 && praticiens.getAdapter() != null && produits.getAdapter() != null);

        // Sans praticien choisi, rien ne part
        ((EditText) ecran.findViewById(R.id.etDateRapport)).setText("2026-12-01");
        ((EditText) ecran.findViewById(R.id.etLieuRapport)).setText("Cabinet Leroy");
        ((EditText) ecran.findViewById(R.id.etBilan)).setText("Intérêt pour l'ibuprofène.");
        ecran.findViewById(R.id.btnSoumettreRapport).performClick();
        // With the default practitioner selection the check fails in the app and a toast replaces
        // any request.
        assertEquals("Veuillez sélectionner un praticien", ShadowToast.getTextOfLatestToast());

        // Position 3 in each spinner; the new card then shows that practitioner and that product.
        praticiens.setSelection(3);
        produits.setSelection(3);
        ecran.findViewById(R.id.btnSoumettreRapport).performClick();
        attendre(() -> texte(liste).contains("Intérêt pour l'ibuprofène."));
        // The list goes from 2 to 3 cards.
        assertEquals(3, liste.getChildCount());
        View nouveau = carte(liste, "Intérêt pour l'ibuprofène.");
        // A card lists the practitioner, then the date, then the other fields, ending with the
        // product and the pending status.
        assertTrue(texte(nouveau).startsWith("Dr Sophie Leroy\n📅 2026-12-01\n"));
        assertTrue(texte(nouveau).contains("💊 Ibuprofène 400 mg\n⏳ En attente\n"));

        // Un bilan vide est refusé, un autre remplace l'ancien
        modifier(nouveau, "");
        // An empty report text is refused in the app with a toast.
        assertEquals("Le bilan ne peut pas être vide", ShadowToast.getTextOfLatestToast());
        modifier(nouveau, "Bilan révisé");
        attendre(() -> texte(liste).contains("Bilan révisé"));

        // The card is looked up again by its new text instead of reusing nouveau; confirming the
        // dialog deletes it.
        bouton(carte(liste, "Bilan révisé"), "🗑️ Supprimer").performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Deletion brings the list back to the two original reports.
        attendre(() -> !texte(liste).contains("Bilan révisé") && liste.getChildCount() == 2);

        // Le rapport déjà validé n'a pas de boutons
        assertFalse(texte(carte(liste, "✅ Validé")).contains("Modifier"));
    }

    @Test
    public void delegueValideUnRapportDeSonEquipe() throws Exception {
        connecter("delegue@gsb.fr", "deleg2024");
        ValiderRapportsActivity ecran = ouvrir(ValiderRapportsActivity.class);
        ViewGroup liste = ecran.findViewById(R.id.layoutRapportsEquipe);
        // The list is filled once the team's reports arrive.
        attendre(() -> liste.getChildCount() > 0);

        assertEquals(3, liste.getChildCount());
        // Three cards, none from a visitor outside the delegate's team.
        assertFalse(texte(liste).contains("Luc"));
        View carteClaire = carte(liste, "Visiteur : Claire Petit");
        bouton(carteClaire, "✅ Valider ce rapport").performClick();
        // The count stays 3: the validated report remains listed, now with validated status.
        attendre(() -> liste.getChildCount() == 3 && texte(carte(liste, "Visiteur : Claire Petit")).contains("✅ Validé\n"));
        // Once validated, the card loses its validate button.
        assertFalse(texte(carte(liste, "Visiteur : Claire Petit")).contains("Valider ce rapport"));

        // Claire voit son rapport validé, sans boutons
        session().edit().clear().commit();
        // A new login as that visitor is possible because the session was cleared just before.
        connecter("claire@gsb.fr", "claire2024");
        RapportsActivity siens = ouvrir(RapportsActivity.class);
        ViewGroup rapports = siens.findViewById(R.id.layoutRapports);
        attendre(() -> rapports.getChildCount() > 0);
        // The visitor's card ends with the report text followed by the validated status.
        assertTrue(texte(rapports).endsWith("Praticien absent, revu son associé.\n✅ Validé\n"));
    }
}
