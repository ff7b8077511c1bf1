/*
 * Shows the signed-in user's profile and lets them edit it. onCreate reads the USERNAME and
 * LANGUAGE extras and localizes the labels. Each onResume shows a blocking progress dialog, sets
 * long-press handlers that open UploadImageActivity for photo slots 1 to 5, and starts two
 * background jobs. LoadAccountInfoTask fills the shared accountInfo, shows its fields and
 * dismisses the dialog; GetImageTypesTask fills type1 to type5 and starts one DownloadImageAction
 * per slot that has a photo. The menu opens EditProfileActivity, or a dialog whose text
 * UpdateAboutAction posts to the server.
 */
package com.example.jasmine.dominicanmeet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.InputType;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * LANGUAGE must be non-null before onCreate reaches its switch, because a switch on a null String
 * throws NullPointerException; later methods also call LANGUAGE.equals without a check.
 */
public class MyProfileActivity extends AppCompatActivity {
    /**
     * Both come from the launching Intent, and every screen started from here gets them back, so
     * they carry through the whole app flow.
     */
    String USERNAME, LANGUAGE;
    /**
     * Label views get localized text in onCreate; firstName, city and age are filled from
     * accountInfo once it has loaded. lastName is never looked up here.
     */
    TextView aboutTextview, aboutTitle, profileInfoLabel, firstNameLabel, cityLabel, ageLabel,
    firstName, lastName, city, age;
    Toolbar toolbar;
    /**
     * Replaced by a fresh object in LoadAccountInfoTask.onPreExecute on every resume, then filled
     * on the background thread before onPostExecute reads it.
     */
    AccountInfo accountInfo;


    /**
     * Slot mapping used throughout: mainImg is slot 1 and pairs with type1, img1 is slot 2 with
     * type2, and so on up to img4 as slot 5 with type5.
     */
    ImageView mainImg, img1, img2, img3, img4;
    Bitmap bitmap1, bitmap2, bitmap3, bitmap4, bitmap5;
    List<String> imagesToLoad;
    /**
     * File suffixes for slots 1 to 5, joined straight onto the download file name. The word "null"
     * marks a slot with no photo.
     */
    String type1, type2, type3, type4, type5;

    /**
     * Set to this in onResume so ProgressDialog.show gets the activity as its context.
     */
    Activity activity;

    /**
     * Modal spinner created in onResume and dismissed only by LoadAccountInfoTask.onPostExecute.
     */
    private ProgressDialog progDialog;

    /**
     * Text from the edit dialog, written on the main thread before UpdateAboutAction starts and
     * then read by that thread.
     */
    String about;

    /**
     * Only finds views and sets static text here; all network loading is left to onResume, so it
     * runs again each time the screen comes back.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_my_profile);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        mainImg = findViewById(R.id.mainImage);
        img1 = findViewById(R.id.image1);
        img2 = findViewById(R.id.image2);
        img3 = findViewById(R.id.image3);
        img4 = findViewById(R.id.image4);

        aboutTextview = findViewById(R.id.aboutTextview);
        aboutTitle = findViewById(R.id.aboutTitle);
        profileInfoLabel = findViewById(R.id.profileInfoLabel);
        firstNameLabel = findViewById(R.id.firstNameLabel);
        cityLabel = findViewById(R.id.cityLabel);
        ageLabel = findViewById(R.id.ageLabel);

        firstName = findViewById(R.id.firstNameTextView);
        city = findViewById(R.id.cityTextview);
        age = findViewById(R.id.ageTextview);

        imagesToLoad = new ArrayList<>();
        // Start as empty strings rather than null, so the equals checks in onPostExecute can't hit
        // a null field.
        type1 = type2 = type3 = type4 = type5 = "";

        toolbar = findViewById(R.id.my_profile_toolbar);
        this.setSupportActionBar(toolbar);

        // Values other than "ENGLISH" and "SPANISH" leave the layout's own text, while the if/else
        // checks elsewhere treat every non-ENGLISH value as Spanish.
        switch(LANGUAGE) {
            case "ENGLISH" :
                aboutTextview.setText("Enter something about yourself.");
                aboutTitle.setText("About Me:");
                profileInfoLabel.setText("Profile Info:");
                firstNameLabel.setText("First Name:");
                cityLabel.setText("City:");
                ageLabel.setText("Age:");
                break;
            case "SPANISH" :
                aboutTextview.setHint("Escribes algo de ti.");
                aboutTitle.setText("Algo De Mi:");
                profileInfoLabel.setText("Perfil Informacion:");
                firstNameLabel.setText("Nombre:");
                cityLabel.setText("Ciudad:");
                ageLabel.setText("Edad:");
                break;
        }
    }

    /**
     * Runs on every return to the screen, so the dialog, the long-press handlers and both requests
     * are set up again each time.
     */
    @Override
    public void onResume() {
        activity = this;
        String message = "", title = "";

        if(LANGUAGE.equals("ENGLISH")) {
            message = "Please wait...";
            title = "Loading";
        } else {
            message = "Esperate por favor...";
            title = "Cargando";
        }
        progDialog = ProgressDialog.show(activity, title, message, true);
        // Not cancelable, so the back button can't dismiss it; the screen stays blocked until the
        // account info task finishes.
        progDialog.setCancelable(false);

        // Each long-press handler opens the upload screen for one slot and finishes this activity,
        // so it isn't left on the back stack under the upload screen. Returning true consumes the
        // event, so no ordinary click follows.
        img1.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, UploadImageActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                intent.putExtra("IMAGENUMBER", "2");
                startActivity(intent);
                finish();
                return true;
            }
        });
        img2.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, UploadImageActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                intent.putExtra("IMAGENUMBER", "3");
                startActivity(intent);
                finish();
                return true;
            }
        });
        img3.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, UploadImageActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                intent.putExtra("IMAGENUMBER", "4");
                startActivity(intent);
                finish();
                return true;
            }
        });
        img4.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, UploadImageActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                intent.putExtra("IMAGENUMBER", "5");
                startActivity(intent);
                finish();
                return true;
            }
        });
        mainImg.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                Intent intent = new Intent(MyProfileActivity.this, UploadImageActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                intent.putExtra("IMAGENUMBER", "1");
                startActivity(intent);
                finish();
                return true;
            }
        });

        // On current Android versions AsyncTask.execute runs tasks one after another on a single
        // background thread, so the image-type request starts only after the account request has
        // finished.
        new LoadAccountInfoTask().execute();
        new GetImageTypesTask().execute();

        // Called last, after the dialog is shown and both tasks are queued.
        super.onResume();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Same menu item ids in both resources, so onOptionsItemSelected works whichever language
        // was inflated.
        switch (LANGUAGE){
            case "ENGLISH":
                getMenuInflater().inflate(R.menu.my_profile_menu, menu);
                break;
            case "SPANISH":
                getMenuInflater().inflate(R.menu.my_profile_menu_spanish, menu);
                break;
        }

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Opening EditProfileActivity finishes this screen too; the editAbout dialog keeps it open
        // until the save succeeds.
        switch(item.getItemId()) {
            case R.id.editAbout :
                editAbout();
                break;
            case R.id.editProfile :
                Intent intent = new Intent(MyProfileActivity.this, EditProfileActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                startActivity(intent);
                finish();
                break;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Clears about, then asks for new text in a non-cancelable dialog; OK checks the length and
     * hands the text to UpdateAboutAction on its own thread.
     */
    void editAbout() {
        about = "";
        String title = "";
        if(LANGUAGE.equals("ENGLISH")) {
            title = "Describe yourself in 1 or 2 sentences.";
        } else {
            title = "Describes algo de ti en 1 o 2 sentencias.";
        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title);

        // Set up the input
        final EditText input = new EditText(this);
        input.setInputType(InputType.TYPE_CLASS_TEXT);
        builder.setView(input);

        // Set up the buttons
        builder.setPositiveButton("OK", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                about = input.getText().toString();
                // Limit is inclusive of 255: a 255-character entry is saved, a 256-character one
                // only shows the toast and is dropped.
                if(about.length() > 255) {
                    if(LANGUAGE.equals("ENGLISH")) {
                        Toast.makeText(MyProfileActivity.this, "255 Character Limit", Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(MyProfileActivity.this, "255 Character Limit", Toast.LENGTH_LONG).show();
                    }
                    dialog.cancel();
                } else {
                    new UpdateAboutAction().start();
                    dialog.cancel();
                }
            }
        });
        builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.cancel();
            }
        });
        builder.setCancelable(false);
        builder.show();
    }

    /**
     * Posts the username and reads one JSON object whose image1 to image5 strings become type1 to
     * type5; onPostExecute then starts a download for each slot that isn't "null".
     */
    class GetImageTypesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {


        }

        @Override
        protected Void doInBackground(Void[] params) {
            try {
                URL url = new URL("http://app-server.example/DM/get_image_types.php");
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Single quotes are doubled before form encoding; for example, O'Neil becomes
                // O''Neil and then O%27%27Neil on the wire.
                String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8");
                writer.write(data);
                writer.flush();

                writer.close();
                os.close();

                InputStream iS = conn.getInputStream();
                // Response is read as ISO-8859-1 and its lines joined with no separator, so any
                // line breaks in the body are lost before parsing.
                BufferedReader reader = new BufferedReader(new InputStreamReader(iS, "iso-8859-1"));
                String line = null;
                String result = "";

                while((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                iS.close();

                conn.disconnect();

                // Only the first element of the imageTypes array is used; an empty array or
                // missing key throws and falls to the catch below.
                JSONArray array = new JSONObject(result).getJSONArray("imageTypes");
                JSONObject match = array.getJSONObject(0);
                type1 = match.getString("image1");
                type2 = match.getString("image2");
                type3 = match.getString("image3");
                type4 = match.getString("image4");
                type5 = match.getString("image5");

            } catch(Exception e) {
                e.getMessage();
                type1 = type2 = type3 = type4 = type5 = "null"; // no types known: no photos to fetch
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // Runs on the main thread after doInBackground, so the type fields are fully set by
            // now; each download runs on its own thread and finishes in any order.
            if(!(type1.equals("null")))
                new DownloadImageAction(bitmap1, mainImg, type1, "1").start();
            if(!(type2.equals("null")))
                new DownloadImageAction(bitmap2, img1, type2, "2").start();
            if(!(type3.equals("null")))
                new DownloadImageAction(bitmap3, img2, type3, "3").start();
            if(!(type4.equals("null")))
                new DownloadImageAction(bitmap4, img3, type4, "4").start();
            if(!(type5.equals("null")))
                new DownloadImageAction(bitmap5, img4, type5, "5").start();
        }
    }

    /**
     * Fetches one slot's photo on a background thread and posts it to the given ImageView on the
     * main thread. The Bitmap passed in is only a starting value for bmp and is overwritten by the
     * download.
     */
    class DownloadImageAction extends Thread {
        Bitmap bmp;
        ImageView img;
        String type;
        String position;

        public DownloadImageAction(Bitmap bmp, ImageView img, String type, String position) {
            this.bmp = bmp;
            this.img = img;
            this.type = type;
            this.position = position;
        }

        @Override
        public void run() {

            try {
                // File name is slot, hyphen, username, then the stored type; for example, slot
                // "3", user ana and type ".png" give 3-ana.png under uploads.
                URL myFileUrl = new URL("http://www.app-server.example/DM/uploads/" + position + "-" + USERNAME + type);
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                InputStream input = conn.getInputStream();
                // BitmapFactory.decodeStream returns null when the bytes aren't an image, and the
                // null check below then leaves the view unchanged.
                bmp = BitmapFactory.decodeStream(input);
                input.close();
                conn.disconnect();

                // Views may only be touched on the main thread, so the decoded bitmap is handed
                // over through runOnUiThread.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            if(bmp != null) {
                                img.setImageBitmap(bmp);
                            }
                        } catch(Exception e) {
                            e.getMessage();
                        }
                    }
                });
            } catch (Exception e) {

            }
        }
    }

    /**
     * Posts the username, copies the first entry of the info array into accountInfo, then shows
     * name, city, age and about text, dismisses the progress dialog and shows a hint toast about
     * long-pressing the images.
     */
    class LoadAccountInfoTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            // Created on the main thread before doInBackground starts, so the background code
            // always writes into this resume's own object.
            accountInfo = new AccountInfo();
        }

        @Override
        protected Void doInBackground(Void[] params) {
            try {
                URL url = new URL("http://app-server.example/DM/get_account_info.php");
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8");
                writer.write(data);
                writer.flush();

                writer.close();
                os.close();

                InputStream iS = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(iS, "iso-8859-1"));
                String line = null;
                String result = "";

                while((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                iS.close();

                conn.disconnect();

                // If the request or parsing fails, the catch leaves accountInfo with only the
                // fields assigned before the failure.
                JSONArray array = new JSONObject(result).getJSONArray("info");
                JSONObject match = array.getJSONObject(0);
                accountInfo.firstName = match.getString("firstName");
                accountInfo.lastName = match.getString("lastName");
                accountInfo.email = match.getString("email");
                accountInfo.city = match.getString("city");
                accountInfo.age = match.getString("age");
                accountInfo.sex = match.getString("sex");
                accountInfo.username = match.getString("username");
                accountInfo.password = match.getString("password");
                accountInfo.secretQuestion = match.getString("secretQuestion");
                accountInfo.secretAnswer = match.getString("secretAnswer");
                accountInfo.about = match.getString("about");


            } catch(Exception e) {
                e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            // onPostExecute already runs on the main thread, so this runnable runs at once.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The literal string "null" means no about text is stored, and the hint or
                        // default text stays in place.
                        if (!(accountInfo.about.equals("null")))
                            aboutTextview.setText(accountInfo.about);

                        firstName.setText(accountInfo.firstName);
                        city.setText(accountInfo.city);
                        age.setText(accountInfo.age);
                        // Only place the onResume progress dialog is dismissed; any exception
                        // thrown before this line inside the try skips it.
                        progDialog.dismiss();
                        String status = "";
                        if(LANGUAGE.equals("ENGLISH")) {
                            status = "Click and hold image to update.";
                        } else {
                            status = "Agarras una imagen parar actualizar";
                        }
                        Toast.makeText(MyProfileActivity.this, status, Toast.LENGTH_LONG).show();
                    } catch(Exception e) {
                        e.getMessage();
                    }
                }
            });
        }
    }


    /**
     * Posts the username and the about field as a form body; success means no exception while
     * sending and reading back the response, whose content isn't checked.
     */
    class UpdateAboutAction extends Thread {

        @Override
        public void run() {
            try {
                URL url = new URL("http://app-server.example/DM/update_about.php");
                HttpURLConnection conn = (HttpURLConnection)url.openConnection();

                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);

                OutputStream os = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
                // Both values get the same quote doubling and UTF-8 form encoding as the username
                // in the other requests, joined with an ampersand.
                String data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8")
                        + "&" + URLEncoder.encode("about", "UTF-8") + "=" + URLEncoder.encode(about.replace("'", "''"), "UTF-8");
                writer.write(data);
                writer.flush();

                writer.close();
                os.close();

                // HttpURLConnection.getInputStream throws for an HTTP error status, so a
                // server-side failure lands in the catch and shows the Error toast.
                InputStream iS = conn.getInputStream();
                BufferedReader reader = new BufferedReader(new InputStreamReader(iS, "iso-8859-1"));
                String line = null;
                String result = "";

                while((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                iS.close();
                conn.disconnect();

                // the about text is stored: say so and close
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = "";
                        if(LANGUAGE.equals("ENGLISH")) {
                            message = "Profile Updated";
                        } else {
                            message = "Perfil Actualizado";
                        }
                        Toast.makeText(MyProfileActivity.this, message, Toast.LENGTH_SHORT).show();
                        // Finishing after a save closes the profile screen rather than refreshing
                        // the about text in place.
                        finish();
                    }
                });
            }catch(Exception e) {
                e.getMessage();
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(MyProfileActivity.this, "Error", Toast.LENGTH_LONG).show();
                    }
                });
            }
        }
    }

}
