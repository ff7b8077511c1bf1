package com.example.jasmine.dominicanmeet;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

import org.json.JSONObject;

public class ViewProfileActivity extends AppCompatActivity {
    String USERNAME, LANGUAGE, TARGETUSER;
    TextView aboutTextview, aboutTitle, profileInfoLabel, firstNameLabel, cityLabel, ageLabel,
    firstName, city, age;
    ImageView[] images;
    String[] types;
    Button messageButton;
    AccountInfo accountInfo;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_view_profile);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");
        TARGETUSER = getIntent().getStringExtra("TARGETUSER");

        // photo 1 is the main image, photos 2-5 are image1-image4, as in My profile
        images = new ImageView[] {
                findViewById(R.id.mainImage), findViewById(R.id.image1),
                findViewById(R.id.image2), findViewById(R.id.image3),
                findViewById(R.id.image4) };

        aboutTextview = findViewById(R.id.aboutTextview);
        aboutTitle = findViewById(R.id.aboutTitle);
        profileInfoLabel = findViewById(R.id.profileInfoLabel);
        firstNameLabel = findViewById(R.id.firstNameLabel);
        cityLabel = findViewById(R.id.cityLabel);
        ageLabel = findViewById(R.id.ageLabel);
        firstName = findViewById(R.id.firstNameTextView);
        city = findViewById(R.id.cityTextview);
        age = findViewById(R.id.ageTextview);
        messageButton = findViewById(R.id.messageButton);

        switch(LANGUAGE) {
            case "ENGLISH" :
                aboutTitle.setText("About Me:");
                profileInfoLabel.setText("Profile Info:");
                firstNameLabel.setText("First Name:");
                cityLabel.setText("City:");
                ageLabel.setText("Age:");
                messageButton.setText("SEND MESSAGE");
                break;
            case "SPANISH" :
                aboutTitle.setText("Algo De Mi:");
                profileInfoLabel.setText("Perfil Informacion:");
                firstNameLabel.setText("Nombre:");
                cityLabel.setText("Ciudad:");
                ageLabel.setText("Edad:");
                messageButton.setText("MANDAR MENSAJE");
                break;
        }

        new LoadProfileTask().execute();
    }

    public void onMessageButtonClick(View view) {
        Intent intent = new Intent(this, ComposeActivity.class);
        intent.putExtra("USERNAME", USERNAME);
        intent.putExtra("LANGUAGE", LANGUAGE);
        intent.putExtra("RECIPIENT", TARGETUSER);
        startActivity(intent);
    }

    // posts the member's username to a backend call and answers the first row of its JSON array
    JSONObject queryFirstRow(String name, String arrayName) throws Exception {
        URL url = new URL("http://app-server.example/DM/" + name + ".php");
        HttpURLConnection conn = (HttpURLConnection)url.openConnection();
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setDoInput(true);

        OutputStream os = conn.getOutputStream();
        BufferedWriter writer = new BufferedWriter(new OutputStreamWriter(os, "UTF-8"));
        writer.write(URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(TARGETUSER.replace("'", "''"), "UTF-8"));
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

        return new JSONObject(result).getJSONArray(arrayName).getJSONObject(0);
    }

    class LoadProfileTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            accountInfo = new AccountInfo();
            types = new String[5];
        }

        @Override
        protected Void doInBackground(Void[] params) {
            try {
                JSONObject info = queryFirstRow("get_account_info", "info");
                accountInfo.firstName = info.getString("firstName");
                accountInfo.city = info.getString("city");
                accountInfo.age = info.getString("age");
                accountInfo.about = info.getString("about");

                JSONObject imageTypes = queryFirstRow("get_image_types", "imageTypes");
                for (int i = 0; i < 5; i++)
                    types[i] = imageTypes.getString("image" + (i + 1));
            } catch(Exception e) {
                e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            if (!accountInfo.about.equals("null"))
                aboutTextview.setText(accountInfo.about);
            firstName.setText(accountInfo.firstName);
            city.setText(accountInfo.city);
            age.setText(accountInfo.age);

            for (int i = 0; i < 5; i++) {
                if (types[i] != null && !types[i].equals("null"))
                    new DownloadImageAction(images[i], (i + 1) + "-" + TARGETUSER + types[i]).start();
            }
        }
    }

    class DownloadImageAction extends Thread {
        ImageView img;
        String fileName;

        public DownloadImageAction(ImageView img, String fileName) {
            this.img = img;
            this.fileName = fileName;
        }

        @Override
        public void run() {
            try {
                URL myFileUrl = new URL("http://www.app-server.example/DM/uploads/" + fileName);
                HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                conn.setDoInput(true);
                conn.connect();
                final Bitmap bmp = BitmapFactory.decodeStream(conn.getInputStream());

                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        if(bmp != null)
                            img.setImageBitmap(bmp);
                    }
                });
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }
}
