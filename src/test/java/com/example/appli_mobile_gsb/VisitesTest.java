/*
 * Checks the visit list for two roles against the API server started by the base class. A visitor
 * sees only their own visits, read-only and without the planning form. A delegate sees the whole
 * team's visits, plans a new one through the form's spinners and fields, and deletes it again.
 * Cards are compared as text built from their TextViews, one per line.
 */
package com.example.appli_mobile_gsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

// Jobs 4 et 5 : les visites du visiteur, et celles de l'équipe que le délégué planifie et supprime
@RunWith(RobolectricTestRunner.class)
public class VisitesTest extends ApiStandIn {

    @Test
    public void visiteurVoitSesSeulesVisites() throws Exception {
        connecter("visiteur@gsb.fr", "visit2024");
        VisitesActivity ecran = ouvrir(VisitesActivity.class);
        ViewGroup liste = ecran.findViewById(R.id.layoutVisites);
        attendre(() -> liste.getChildCount() > 0);

        // Three cards, all the visitor's own.
        assertEquals(3, liste.getChildCount());
        String cartes = texte(liste);
        assertTrue(cartes, cartes.contains("Dr Marie Dupont\n📅 "));
        assertTrue(cartes, cartes.contains("📍 Cabinet Leroy, Arras\nPlanifiée"));
        assertTrue(cartes, cartes.contains("Effectuée"));
        assertFalse(cartes, cartes.contains("Toulouse"));
        assertFalse(cartes, cartes.contains("Supprimer"));
        // Another visitor's visit is absent, no card has a delete button, and the planning form is
        // hidden.
        assertEquals(View.GONE, ecran.findViewById(R.id.layoutFormulaireVisite).getVisibility());
    }

    @Test
    public void delegueGereLesVisitesDeSonEquipe() throws Exception {
        connecter("delegue@gsb.fr", "deleg2024");
        VisitesActivity ecran = ouvrir(VisitesActivity.class);
        ViewGroup liste = ecran.findViewById(R.id.layoutVisites);
        Spinner visiteurs = ecran.findViewById(R.id.spinnerVisiteur);
        Spinner praticiens = ecran.findViewById(R.id.spinnerPraticienVisite);
        // The list and both spinners must all be loaded before the form is used.
        attendre(() -> liste.getChildCount() > 0 && visiteurs.getAdapter() != null && praticiens.getAdapter() != null);

        // Five cards for the whole team, with nothing from a visitor outside it.
        assertEquals(5, liste.getChildCount());
        assertTrue(texte(liste).contains("Visiteur : Claire Petit"));
        assertFalse(texte(liste).contains("Luc"));
        assertEquals(2, visiteurs.getCount());
        // The spinner lists a practitioner with the last name first, unlike the cards, which read
        // "Dr" followed by first and last name.
        assertEquals("Bernard Paul", praticiens.getItemAtPosition(1));

        // Un champ vide : le toast, et rien ne part
        ecran.findViewById(R.id.btnSoumettrVisite).performClick();
        // The form is checked in the app: an empty field gives a toast and sends nothing.
        assertEquals("Veuillez remplir tous les champs", ShadowToast.getTextOfLatestToast());

        visiteurs.setSelection(1);
        praticiens.setSelection(1);
        ((EditText) ecran.findViewById(R.id.etDateVisite)).setText("2099-06-15");
        ((EditText) ecran.findViewById(R.id.etHeureVisite)).setText("10:30");
        ((EditText) ecran.findViewById(R.id.etLieuVisite)).setText("Hôpital Nord");
        ((EditText) ecran.findViewById(R.id.etMotifVisite)).setText("Nouveau produit");
        ecran.findViewById(R.id.btnSoumettrVisite).performClick();
        attendre(() -> texte(liste).contains("Hôpital Nord"));

        // The new visit is added as the sixth card, at index 5, at the end of the list.
        assertEquals(6, liste.getChildCount());
        View nouvelle = liste.getChildAt(5);
        // Card order: practitioner, visitor, date with time, place, status, then the delete button
        // the delegate gets.
        assertEquals("Dr Paul Bernard\nVisiteur : Claire Petit\n📅 2099-06-15 à 10:30\n📍 Hôpital Nord\nPlanifiée\nSupprimer\n",
                texte(nouvelle));

        bouton(nouvelle, "Supprimer").performClick();
        // Deleting brings the count back to five.
        attendre(() -> liste.getChildCount() == 5);
        assertFalse(texte(liste).contains("Hôpital Nord"));
    }
}
