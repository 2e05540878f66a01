/*
 * Robolectric tests for the profile edit screen (Register3Activity) and the profile screen, run
 * against the test server that ServerTestBase provides. Each test signs a user in, builds the edit
 * screen with editar, then drives its views and checks what follows: the toasts, the confirmation
 * dialogs, the started activities and the user's fields as the server now holds them, read with
 * usuario(id). Typing, user lookup, changes made from outside the screen and picture files come
 * from the static helpers in ProfileJobsTest. The last two tests check saved-state and Parcel
 * round trips rather than screen flows.
 */
package org.ixdelor;

import static org.ixdelor.ProfileJobsTest.foto;
import static org.ixdelor.ProfileJobsTest.launch;
import static org.ixdelor.ProfileJobsTest.registerdet;
import static org.ixdelor.ProfileJobsTest.text;
import static org.ixdelor.ProfileJobsTest.type;
import static org.ixdelor.ProfileJobsTest.usuario;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.app.Fragment;
import android.widget.ListView;

import java.io.File;
import java.time.Duration;

import org.apache.http.entity.ContentType;
import org.ixdelor.model.Publicacion;
import org.ixdelor.model.Usuario;
import org.apache.http.entity.mime.MultipartEntityBuilder;
import org.apache.http.entity.mime.content.StringBody;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileRulesTest extends ServerTestBase {

    /**
     * setup() takes the activity through create, start and resume, so its views and fields are
     * loaded before the test touches them. The intent chooses the mode: plain, marked as the first
     * edit with PARAM_FIRST_ACTIVITY, or built by launch for a given user.
     */
    private static Register3Activity editar(Intent i) {
        return Robolectric.buildActivity(Register3Activity.class, i).setup().get();
    }

    /** validate refuses an empty name; the bio keeps to 140 characters, one line, with its counter. */
    @Test
    public void screenChecksRefuseAnEmptyNameAndKeepTheBioShort() throws Exception {
        int id = signedIn("reglas-nombre@ix.example", "Con Nombre");
        Register3Activity r = editar(new Intent(app(), Register3Activity.class));
        // The newline is dropped, leaving "Holamundo", which is 9 characters, so the counter shows
        // 140 - 9 = 131.
        type(r, R.id.biography_txt, "Hola\nmundo");
        assertEquals("Holamundo", text(r, R.id.biography_txt));
        assertEquals("131", text(r, R.id.contador_bio_txt));
        // This builds 150 NUL characters and turns them into 'x'. The field keeps only 140 of them
        // and the counter reaches 0.
        type(r, R.id.biography_txt, new String(new char[150]).replace('\0', 'x'));
        assertEquals(140, text(r, R.id.biography_txt).length());
        assertEquals("0", text(r, R.id.contador_bio_txt));

        // A name made only of spaces must count as empty. The asserts below show the refusal does
        // all of this: it shows the toast, opens no dialog, starts no activity and sends nothing
        // to the server.
        type(r, R.id.name_txt, "  ");
        r.findViewById(R.id.register_btn).performClick();
        assertEquals("Falta ingresar su nombre", ShadowToast.getTextOfLatestToast());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertNull(shadowOf(app()).getNextStartedActivity());
        assertEquals("Con Nombre", usuario(id).get("no_person").getAsString());
    }

    /** register_btn sends only the fields that differ from the session user. */
    @Test
    public void onlyTheChangedFieldsAreSent() throws Exception {
        int id = signedIn("reglas-cambios@ix.example", "Antes");
        Register3Activity r = editar(new Intent(app(), Register3Activity.class));
        // The bio is changed on the server after the screen has loaded the old one, as if it came
        // from another device. If the save sent every field, the screen's stale bio would
        // overwrite it. The last assert proves that only the name went out.
        registerdet("reglas-cambios@ix.example", MultipartEntityBuilder.create()
                .addPart("ds_biogra", new StringBody("Escrita en otro equipo", ContentType.MULTIPART_FORM_DATA)));
        type(r, R.id.name_txt, "Despues");
        r.findViewById(R.id.register_btn).performClick();
        // The saved name is read from the server only after the screen has started its next
        // activity.
        nextStarted();
        assertEquals("Despues", usuario(id).get("no_person").getAsString());
        assertEquals("Escrita en otro equipo", usuario(id).get("ds_biogra").getAsString());
    }

    /** Home asks before leaving only when a field changed; back from the first edit opens the feed. */
    @Test
    public void leavingAsksOnlyWhenSomethingChanged() throws Exception {
        signedIn("reglas-salir@ix.example", "Salir");
        Register3Activity r = editar(new Intent(app(), Register3Activity.class));
        // Nothing was edited, so Home finishes at once, with no dialog.
        shadowOf(r).clickMenuItem(android.R.id.home);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        assertTrue(r.isFinishing());

        // A fresh instance is used so that this edit does not inherit the first instance's state.
        Register3Activity c = editar(new Intent(app(), Register3Activity.class));
        type(c, R.id.especiality_txt, "Derecho");
        shadowOf(c).clickMenuItem(android.R.id.home);
        AlertDialog d = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Perderás los cambios realizados", shadowOf(d).getMessage().toString());
        assertFalse(c.isFinishing());
        // Confirming only asks the activity to leave; the idle lets the main-looper work that this
        // posts run before isFinishing is checked.
        d.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(c.isFinishing());

        // With PARAM_FIRST_ACTIVITY set, Back does more than finish: it starts FeedActivity.
        Register3Activity f = editar(new Intent(app(), Register3Activity.class).putExtra(Register3Activity.PARAM_FIRST_ACTIVITY, true));
        f.onBackPressed();
        assertEquals(FeedActivity.class.getName(), nextStarted().getComponent().getClassName());
    }

    /** A user without specialty, college and city yet is asked too, and only when a field changed. */
    @Test
    public void leavingAnIncompleteProfileAsksOnlyWhenSomethingChanged() throws Exception {
        // The user is created with no specialty, college or city. Both screen instances are built
        // from the same launch intent.
        server.crearUsuario("reglas-incompleto@ix.example", "clave123", "Incompleto", null, null, null);
        Intent i = launch("reglas-incompleto@ix.example");
        Register3Activity r = editar(i);
        shadowOf(r).clickMenuItem(android.R.id.home);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
        Register3Activity c = editar(i);
        type(c, R.id.biography_txt, "Sin guardar");
        shadowOf(c).clickMenuItem(android.R.id.home);
        assertEquals("Perderás los cambios realizados", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertFalse(c.isFinishing());
    }

    /** "Subir foto" crops the gallery's picture; "Foto facebook" (linked accounts only) crops the Graph picture. */
    @Test
    public void galleryAndFacebookPhotosGoToTheCrop() throws Exception {
        signedIn("reglas-fotos@ix.example", "Fotos");
        Register3Activity r = editar(new Intent(app(), Register3Activity.class));
        // This user has no Facebook id, so the picture dialog has two items. Item 1 opens the
        // gallery with ACTION_PICK, and the Uri picked there is passed as the data of the crop
        // activity.
        r.findViewById(R.id.profile_img).performClick();
        assertEquals(2, ShadowAlertDialog.getLatestAlertDialog().getListView().getCount());
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        Intent galeria = shadowOf(r).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, galeria.getAction());
        Uri elegida = Uri.fromFile(foto(new File(r.getCacheDir(), "galeria.jpg")));
        shadowOf(r).receiveResult(galeria, Activity.RESULT_OK, new Intent().setData(elegida));
        assertEquals(elegida, shadowOf(r).getNextStartedActivityForResult().intent.getData());

        // Clearing the started activities makes sure that the next one read is the crop that the
        // Facebook choice starts.
        shadowOf(app()).clearNextStartedActivities();
        // Once the session user has a Facebook id, "Foto facebook" appears at position 0. Picking
        // it downloads the picture off the main thread, hence the wait. The crop then gets the
        // cached file fb_profile_picture, and its non-zero length shows that bytes were written.
        app().getSesion().getUsuario().setFb_usuari(4242L);
        r.findViewById(R.id.profile_img).performClick();
        assertEquals("Foto facebook", ShadowAlertDialog.getLatestAlertDialog().getListView().getAdapter().getItem(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        waitFor("the crop", () -> shadowOf(r).peekNextStartedActivityForResult() != null);
        File fb = new File(r.getCacheDir(), "fb_profile_picture");
        assertEquals(Uri.fromFile(fb), shadowOf(r).getNextStartedActivityForResult().intent.getData());
        assertTrue(fb.length() > 0);
    }

    /** The profile tabs' fragments keep their posts when the screen's state is saved and restored. */
    @Test
    public void profileTabsSurviveSavedState() throws Exception {
        int yo = signedIn("reglas-estado@ix.example", "Estado");
        server.crearPublicacion(yo, 2, "Resumen", "Capitulo uno", 2, false, null, 0);
        ActivityController<ProfileActivity> c = Robolectric.buildActivity(ProfileActivity.class);
        c.setup();
        // "1" in publish_txt shows the profile has loaded the single post. The 300 ms idle lets
        // delayed main-thread work run before the state is saved.
        waitFor("the profile", () -> text(c.get(), R.id.publish_txt).equals("1"));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        Bundle b = new Bundle();
        // The saved Bundle is written to a Parcel and read back, the way Android restores it after
        // the process is killed. Anything in it that cannot be parcelled would fail here, not
        // later.
        c.saveInstanceState(b);
        Parcel p = Parcel.obtain();
        b.writeToParcel(p, 0);
        p.setDataPosition(0);
        Bundle leido = p.readBundle(getClass().getClassLoader());

        // The restored activity gets the parcelled Bundle. The first FeedFragment among its
        // fragments must list exactly the one post created above.
        ProfileActivity restaurada = Robolectric.buildActivity(ProfileActivity.class).setup(leido).get();
        FeedFragment f = null;
        for (Fragment x : restaurada.getSupportFragmentManager().getFragments())
            if (x instanceof FeedFragment && f == null)
                f = (FeedFragment) x;
        assertEquals(1, ((ListView) f.getView().findViewById(R.id.public_lv)).getAdapter().getCount());
    }

    /** A user without the posting flag gets no posting error; a post without its JSON parcels as an empty one. */
    @Test
    public void aUserWithoutThePostingFlagAndAPostWithoutJsonStayUsable() throws Exception {
        // A Usuario with no fields set must give no posting error.
        assertNull(new Usuario().getPublishPermissionErrorMessage());
        Parcel p = Parcel.obtain();
        // A Publicacion that never had its JSON set must survive writeToParcel and CREATOR with
        // getJson still null.
        new Publicacion().writeToParcel(p, 0);
        p.setDataPosition(0);
        assertNull(Publicacion.CREATOR.createFromParcel(p).getJson());
    }
}
