/*
 * Checks login form validation on its own, with no API server: an empty email, then an empty
 * password, each put an error on their field and start no request.
 */
package com.example.appli_mobile_gsb;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    // Un champ vide affiche son erreur et aucune requête ne part (pas de chargement)
    @Test
    public void champsVidesAffichentLeurErreur() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        EditText email = activity.findViewById(R.id.etEmail);
        EditText mdp = activity.findViewById(R.id.etPassword);

        // With both fields empty only the email is flagged, so checking stops at the first empty
        // field.
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals("Email requis", email.getError().toString());
        assertNull(mdp.getError());

        email.setText("a@gsb.fr");
        activity.findViewById(R.id.btnLogin).performClick();
        assertEquals("Mot de passe requis", mdp.getError().toString());

        // A hidden progress bar and an enabled button together show that no request was started.
        assertEquals(View.GONE, activity.findViewById(R.id.progressBar).getVisibility());
        assertTrue(activity.findViewById(R.id.btnLogin).isEnabled());
    }
}
