package com.example.jasmine.dominicanmeet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.Shadows;

public class SearchTest extends AppTestBase {

    void storePhoto1(String username) throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        ImageIO.write(new BufferedImage(6, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        Map<String, String> f = new HashMap<>();
        f.put("username", username);
        f.put("imageNumber", "1");
        f.put("imageType", ".png");
        f.put("image", Base64.getEncoder().encodeToString(png.toByteArray()));
        backend.call("upload_image", f);
    }

    SearchMainActivity search(String sex, String city) throws Exception {
        MainMenuActivity menu = logIn("rosa", "pass123");
        click(menu, R.id.searchButton);
        SearchMainActivity search = next(menu, SearchMainActivity.class);
        ((Spinner) search.findViewById(R.id.sexCombobox)).setSelection(sex.equals("M") ? 0 : 1);
        type(search, R.id.cityTextbox, city);
        click(search, R.id.searchButton);
        return search;
    }

    @Test
    public void searchListsMatchingMembersAndOpensTheirProfile() throws Exception {
        addUser("rosa", "pass123", "M", "Santiago", "rosa@mail.example");
        addUser("juan", "pw12", "F", "Santiago", "juan@mail.example");
        addUser("pedro", "pw12", "F", "santiago", "pedro@mail.example");
        addUser("luis", "pw12", "M", "Santiago", "luis@mail.example");
        addUser("ana", "pw12", "F", "Moca", "ana@mail.example");
        storePhoto1("pedro");

        SearchMainActivity search = search("F", "SANTIAGO");
        ListView results = search.findViewById(R.id.searchResultsList);
        waitFor(() -> results.getAdapter() != null && results.getAdapter().getCount() == 2);
        assertEquals("juan, 30, Santiago", results.getAdapter().getItem(0));
        assertEquals("pedro, 30, santiago", results.getAdapter().getItem(1));

        results.performItemClick(null, 1, 1);
        ViewProfileActivity profile = next(search, ViewProfileActivity.class);
        assertEquals("pedro", profile.TARGETUSER);
        waitFor(() -> text(profile, R.id.firstNameTextView).equals("Firstpedro"));
        assertEquals("santiago", text(profile, R.id.cityTextview));
        assertEquals("30", text(profile, R.id.ageTextview));
        waitFor(() -> ((ImageView) profile.findViewById(R.id.mainImage)).getDrawable() instanceof BitmapDrawable);

        click(profile, R.id.messageButton);
        ComposeActivity compose = next(profile, ComposeActivity.class);
        assertEquals("pedro", ((EditText) compose.findViewById(R.id.recipientTextbox)).getText().toString());
        assertEquals("rosa", compose.USERNAME);
    }

    @Test
    public void searchWithNoMatchSaysSo() throws Exception {
        addUser("rosa", "pass123", "M", "Santiago", "rosa@mail.example");
        addUser("luis", "pw12", "M", "Santiago", "luis@mail.example");
        search("F", "Santiago");
        waitForToast("No members found");
    }

    @Test
    public void inboxRowPhotoShowsAndOpensTheSendersProfile() throws Exception {
        addUser("rosa", "pass123", "M", "Santiago", "rosa@mail.example");
        addUser("juan", "pw12", "F", "Santiago", "juan@mail.example");
        storePhoto1("juan");
        sendMessage("juan", "rosa");

        InboxActivity inbox = launch(InboxActivity.class, "USERNAME", "rosa", "LANGUAGE", "ENGLISH");
        RecyclerView rows = inbox.findViewById(R.id.inboxRecyclerview);
        waitFor(() -> rows.getChildCount() == 1);
        ImageView photo = rows.getChildAt(0).findViewById(R.id.inboxImage);
        waitFor(() -> photo.getDrawable() instanceof BitmapDrawable); // the .png, after the other types failed

        photo.performClick();
        Intent intent = Shadows.shadowOf(inbox).getNextStartedActivity();
        assertEquals(ViewProfileActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals("juan", intent.getStringExtra("TARGETUSER"));
        assertTrue(intent.hasExtra("USERNAME"));
    }
}
