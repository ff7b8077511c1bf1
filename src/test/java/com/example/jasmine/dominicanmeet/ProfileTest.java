/*
 * Tests the profile screens. Photos are uploaded from My profile, with the image picked through a
 * simulated gallery result, and must show in My profile and the main menu; a photo the server
 * can't supply must still close the loading dialog. The about text is edited from a toolbar menu
 * dialog, and the Edit profile form is submitted through its confirmation dialog. Images are blank
 * PNGs written to temp files, with distinct sizes so each slot's image can be recognised. Results
 * are checked in the backend's user records and on screen.
 */
package com.example.jasmine.dominicanmeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.widget.EditText;
import android.widget.ImageView;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {

    /**
     * Answers the bitmap behind an ImageView, or null while the view shows no image or a drawable
     * that is not a BitmapDrawable.
     */
    static Bitmap bitmap(Activity activity, int id) {
        Drawable drawable = ((ImageView) activity.findViewById(id)).getDrawable();
        return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap() : null;
    }

    /**
     * Writes a blank RGB PNG of the given size to a temp file and answers its file Uri.
     */
    static Uri png(int width, int height) throws Exception {
        File file = File.createTempFile("photo", ".png");
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", file);
        return Uri.fromFile(file);
    }

    /** Long-presses a photo slot of My profile, picks the image and uploads it; answers the next My profile. */
    MyProfileActivity upload(MyProfileActivity profile, int slot, Uri image) throws Exception {
        // A long press opens the upload screen for that slot. The method answers a fresh My
        // profile, so later steps must use the returned activity.
        profile.findViewById(slot).performLongClick();
        UploadImageActivity upload = next(profile, UploadImageActivity.class);
        click(upload, R.id.chooseImageButton);
        Intent picker = shadowOf(upload).getNextStartedActivity();
        assertEquals(Intent.ACTION_GET_CONTENT, picker.getAction());
        // Feeds the picked image back as the picker's result, as a gallery app would.
        shadowOf(upload).receiveResult(picker, Activity.RESULT_OK, new Intent().setData(image));
        click(upload, R.id.uploadButton);
        return next(upload, MyProfileActivity.class);
    }

    @Test
    public void uploadedPhotosShowInMyProfileAndMainMenu() throws Exception {
        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        MainMenuActivity menu = logIn("rosa", "pass123");
        click(menu, R.id.myProfileButton);
        MyProfileActivity profile = next(menu, MyProfileActivity.class);
        waitFor(() -> text(profile, R.id.firstNameTextView).equals("Firstrosa"));
        assertEquals("Santiago", text(profile, R.id.cityTextview));
        assertEquals("30", text(profile, R.id.ageTextview));

        // Uploads a 7x5 image to mainImage, then a 3x9 image to image2. The checks below show
        // mainImage maps to imageTypes index 0 and image2 to index 2.
        MyProfileActivity again = upload(upload(profile, R.id.mainImage, png(7, 5)), R.id.image2, png(3, 9));
        assertEquals(".png", backend.users.get("rosa").imageTypes[0]);
        assertEquals(".png", backend.users.get("rosa").imageTypes[2]);
        waitFor(() -> bitmap(again, R.id.mainImage) != null && bitmap(again, R.id.image2) != null);
        assertEquals(7, bitmap(again, R.id.mainImage).getWidth());
        assertEquals(9, bitmap(again, R.id.image2).getHeight());
        // image1 received no upload, so it shows no bitmap.
        assertNull(bitmap(again, R.id.image1));

        MainMenuActivity back = launch(MainMenuActivity.class, "USERNAME", "rosa", "LANGUAGE", "ENGLISH");
        waitFor(() -> bitmap(back, R.id.mainMenuImageView) != null);
        assertEquals(7, bitmap(back, R.id.mainMenuImageView).getWidth());
    }

    @Test
    public void photoThatCantBeFetchedStillClosesTheLoadingDialog() throws Exception {
        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        backend.users.get("rosa").imageTypes[0] = ".jpg"; // a photo the server doesn't have
        launch(MainMenuActivity.class, "USERNAME", "rosa", "LANGUAGE", "ENGLISH");
        // Taken right after launch, so it is the main menu's loading dialog.
        Dialog loading = ShadowDialog.getLatestDialog();
        waitFor(() -> !loading.isShowing());
    }

    @Test
    public void uploadWithoutAnImageIsRefused() throws Exception {
        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        // IMAGENUMBER selects the slot. With no image chosen, Upload stops at a toast and stores
        // nothing.
        UploadImageActivity upload = launch(UploadImageActivity.class, "USERNAME", "rosa", "LANGUAGE", "ENGLISH", "IMAGENUMBER", "1");
        click(upload, R.id.uploadButton);
        waitForToast("Choose an image first");
        assertTrue(backend.uploads.isEmpty());
        assertNull(shadowOf(upload).getNextStartedActivity());
    }

    /**
     * Opens the edit-about dialog from the menu, types into the first EditText found in it and
     * presses the positive button.
     */
    void editAbout(MyProfileActivity profile, String about) {
        shadowOf(profile).clickMenuItem(R.id.editAbout);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        find(dialog.getWindow().getDecorView(), EditText.class).setText(about);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }

    @Test
    public void aboutIsEditedThroughTheMenu() throws Exception {
        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        MyProfileActivity profile = launch(MyProfileActivity.class, "USERNAME", "rosa", "LANGUAGE", "SPANISH");
        Toolbar toolbar = profile.findViewById(R.id.my_profile_toolbar);
        // Launched in Spanish, so the menu title is in Spanish.
        assertEquals("Editar Perfil", toolbar.getMenu().findItem(R.id.editProfile).getTitle().toString());

        // 256 characters is one over the limit, so the text is refused with a toast.
        editAbout(profile, "x".repeat(256));
        waitForToast("255 Character Limit");
        failing.add("update_about");
        editAbout(profile, "Me gusta la bachata");
        waitForToast("Error");
        // A failed update keeps the screen open. A successful one toasts in Spanish, stores the
        // text with its apostrophe intact and finishes the screen.
        assertFalse(profile.isFinishing());
        failing.clear();
        editAbout(profile, "Me gusta la bachata's ritmo");
        waitForToast("Perfil Actualizado");
        assertEquals("Me gusta la bachata's ritmo", backend.users.get("rosa").about);
        assertTrue(profile.isFinishing());

        MyProfileActivity next = launch(MyProfileActivity.class, "USERNAME", "rosa", "LANGUAGE", "ENGLISH");
        waitFor(() -> text(next, R.id.aboutTextview).equals("Me gusta la bachata's ritmo"));
        assertEquals("Edit Profile", ((Toolbar) next.findViewById(R.id.my_profile_toolbar)).getMenu().findItem(R.id.editProfile).getTitle().toString());
    }

    /**
     * Seeds rosa, opens Edit profile from My profile's menu, fills every field with new values and
     * presses Submit. password2 decides whether the two passwords match.
     */
    EditProfileActivity fillEditProfile(String password2) throws Exception {
        addUser("rosa", "pass123", "F", "Santiago", "rosa@mail.example");
        MyProfileActivity profile = launch(MyProfileActivity.class, "USERNAME", "rosa", "LANGUAGE", "ENGLISH");
        shadowOf(profile).clickMenuItem(R.id.editProfile);
        EditProfileActivity edit = next(profile, EditProfileActivity.class);
        type(edit, R.id.firstNameTextBox, "Rosalia");
        type(edit, R.id.lastNameTextBox, "Perez");
        type(edit, R.id.emailTextBox, "rosalia@mail.example");
        type(edit, R.id.cityTextBox, "La Romana");
        type(edit, R.id.passwordTextBox, "newpass");
        type(edit, R.id.reEnterPasswordTextBox, password2);
        click(edit, R.id.submitButton);
        return edit;
    }

    @Test
    public void editProfileStoresTheCheckedFields() throws Exception {
        EditProfileActivity edit = fillEditProfile("newpass");
        failing.add("update_user");
        // Matching passwords bring up a confirmation dialog; its positive button sends
        // update_user, which fails here.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Error");
        assertFalse(edit.isFinishing());

        failing.clear();
        // Submitting again opens a new confirmation dialog, whose positive button now succeeds.
        click(edit, R.id.submitButton);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitForToast("Profile Updated.");
        assertTrue(edit.isFinishing());
        assertEquals("La Romana", backend.users.get("rosa").city);
        assertEquals("Rosalia", backend.users.get("rosa").firstName);
        assertEquals("rosalia@mail.example", backend.users.get("rosa").email);
        assertEquals("newpass", backend.users.get("rosa").password);
    }

    @Test
    public void mismatchedPasswordsStoreNothing() throws Exception {
        EditProfileActivity edit = fillEditProfile("other");
        waitForToast("Passwords do not match.");
        assertTrue(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog); // My profile's, no confirmation
        // Gives any stray update time to reach the backend before checking that the city is
        // unchanged.
        Thread.sleep(200);
        assertEquals("Santiago", backend.users.get("rosa").city);
        assertTrue(!edit.isFinishing());
    }
}
