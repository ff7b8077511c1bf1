/*
 * Labels the menu buttons in the intent's language, restarts MessagingService with the user's name
 * and language, and opens the profile, search or messaging screens with those two extras. Each
 * resume runs GetImageTypesTask, which posts the username and stores the returned image type in
 * type1. Its onPostExecute then starts DownloadImageAction, which fetches the photo and sets it on
 * the UI thread. A non-cancelable progress dialog covers the whole chain, and every path through
 * the chain dismisses it.
 */
package com.example.jasmine.dominicanmeet;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONObject;

public class MainMenuActivity extends AppCompatActivity {
    /**
     * type1 is written by GetImageTypesTask and read by DownloadImageAction; starting the thread
     * from onPostExecute makes the read happen after the write.
     */
    String USERNAME, LANGUAGE, type1;
    Button messagesButton, myProfileButton, searchButton;
    ImageView mainMenuImageView;
    Activity activity;
    private ProgressDialog progDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_menu);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        mainMenuImageView = findViewById(R.id.mainMenuImageView);
        messagesButton = findViewById(R.id.messagesButton);
        myProfileButton = findViewById(R.id.myProfileButton);
        searchButton = findViewById(R.id.searchButton);

        // LANGUAGE must be non-null, because a switch on a null String throws
        // NullPointerException; any value other than the two cases keeps the layout labels.
        switch (LANGUAGE){
            case "ENGLISH":
                messagesButton.setText("MESSAGES");
                searchButton.setText("SEARCH");
                myProfileButton.setText("MY PROFILE");
                break;

            case "SPANISH":
                messagesButton.setText("MENSAJES");
                searchButton.setText("BUSCAR");
                myProfileButton.setText("MI PERFIL");
                break;
        }

        // Restart the messaging service for the current user.
        try{
            // The stop attempt is wrapped so that a failure cannot prevent the start that follows,
            // and the start request carries the current extras.
            Intent intentStop = new Intent(this, MessagingService.class);
            intentStop.putExtra("USERNAME", USERNAME);
            intentStop.putExtra("LANGUAGE", LANGUAGE);
            stopService(intentStop);
        } catch (Exception e){
            e.getMessage();
        }
        Intent intentStart = new Intent(this, MessagingService.class);
        intentStart.putExtra("USERNAME", USERNAME);
        intentStart.putExtra("LANGUAGE", LANGUAGE);
        startService(intentStart);
    }

    @Override
    public void onResume(){
        // Runs on every resume, so the photo is fetched again when the user returns from another
        // screen.
        new GetImageTypesTask().execute();

        super.onResume();
    }

    public void onMyProfileButtonClick(View view){
        Intent intent = new Intent(this, MyProfileActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }

    public void onSearchButtonClick(View view){
        Intent intent = new Intent(this, SearchMainActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }

    public void onMessagesButtonClick(View view){
        Intent intent = new Intent(this, MessagingMainActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        startActivity(intent);
    }

    class GetImageTypesTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute(){
            // The dialog needs the activity as its context, so the field is set before the dialog
            // is shown.
            activity = MainMenuActivity.this;

            if(LANGUAGE.equals("ENGLISH")){
                progDialog = ProgressDialog.show(activity, "Loading", "Please wait...", true);
                progDialog.setCancelable(false);
            } else {
                progDialog = ProgressDialog.show(activity, "Cargando", "Esperate por favor...", true);
                progDialog.setCancelable(false);
            }
        }

        @Override
        protected Void doInBackground(Void... params){
            try {
                URL url = new URL("http://dm-server.example/DM/get_image_types.php");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Each single quote in the username is doubled before encoding; for example,
                // "o'neil" is sent as "o''neil".
                String post_data = URLEncoder.encode("username", "UTF-8") + "=" +URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8");

                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();
                InputStream inputStream = httpURLConnection.getInputStream();

                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));

                String result = "";
                String line = "";
                while ((line = bufferedReader.readLine()) != null) {
                    result += line;
                }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();
                // The reply must be a JSON object whose "imageTypes" array has at least one
                // element; for example, {"imageTypes":[{"image1":".jpg"}]} gives type1 ".jpg".
                JSONObject responseObject = new JSONObject(result);
                JSONArray array = responseObject.getJSONArray("imageTypes");
                JSONObject object = array.getJSONObject(0);
                type1 = object.getString("image1");

                return null;
            } catch (Exception e) {
                e.getMessage();
                progDialog.dismiss();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v){
            // org.json's getString turns a JSON null into the text "null", so both checks mean
            // that no photo type is stored; in that case only the dialog is closed.
            if(type1 != null && !type1.equals("null")){
                DownloadImageAction downloadImageAction = new DownloadImageAction();
                downloadImageAction.start();
            } else {
                progDialog.dismiss();
            }
        }
    }

    class DownloadImageAction extends Thread {
        @Override
        public void run() {
            try{
                // type1 is appended right after the username; for example, "ana" with ".jpg" gives
                // a path that ends in "1-ana.jpg".
                URL url = new URL("http://www.dm-server.example/DM/uploads/1-" + USERNAME + type1);
                final HttpURLConnection httpURLConnection = (HttpURLConnection)url.openConnection();
                httpURLConnection.setDoInput(true);
                httpURLConnection.connect();
                InputStream input = httpURLConnection.getInputStream();
                // decodeStream returns null when the data is not an image it can decode; the view
                // then keeps its current picture, but the dialog is still dismissed.
                final Bitmap bmp = BitmapFactory.decodeStream(input);
                input.close();
                httpURLConnection.disconnect();

                // The view and the dialog may only be touched on the UI thread, so the result is
                // posted there.
                runOnUiThread(new Runnable() {
                    public void run() {
                        try {
                            if (bmp != null) {
                                mainMenuImageView.setImageBitmap(bmp);
                            }
                            progDialog.dismiss();
                        } catch (Exception e) {
                            e.getMessage();
                            progDialog.dismiss();
                        }
                    }
                });
            } catch (Exception e){
                progDialog.dismiss(); // the photo could not be fetched
            }
        }
    }
}
