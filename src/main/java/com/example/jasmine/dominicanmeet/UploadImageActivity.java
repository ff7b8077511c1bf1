package com.example.jasmine.dominicanmeet;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Base64;
import android.view.View;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UploadImageActivity extends AppCompatActivity {
    static final int PICK_IMAGE = 1;
    String USERNAME, LANGUAGE, IMAGENUMBER;
    ImageView uploadImagePreview;
    Button chooseImageButton, uploadButton;
    Uri imageUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_upload_image);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");
        IMAGENUMBER = getIntent().getStringExtra("IMAGENUMBER");

        uploadImagePreview = findViewById(R.id.uploadImagePreview);
        chooseImageButton = findViewById(R.id.chooseImageButton);
        uploadButton = findViewById(R.id.uploadButton);

        switch (LANGUAGE){
            case "ENGLISH":
                chooseImageButton.setText("CHOOSE IMAGE");
                uploadButton.setText("UPLOAD");
                break;
            case "SPANISH":
                chooseImageButton.setText("ESCOGER IMAGEN");
                uploadButton.setText("SUBIR");
                break;
        }
    }

    public void onChooseImageButtonClick(View view){
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(intent, PICK_IMAGE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == PICK_IMAGE && resultCode == RESULT_OK && data != null && data.getData() != null) {
            imageUri = data.getData();
            try {
                InputStream input = getContentResolver().openInputStream(imageUri);
                uploadImagePreview.setImageBitmap(BitmapFactory.decodeStream(input));
                input.close();
            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    public void onUploadButtonClick(View view){
        if (imageUri == null) {
            Toast.makeText(this, LANGUAGE.equals("ENGLISH") ? "Choose an image first" : "Escoges una imagen primero", Toast.LENGTH_LONG).show();
            return;
        }
        new UploadImageTask().execute();
    }

    class UploadImageTask extends AsyncTask<Void, Void, Boolean> {

        @Override
        protected Boolean doInBackground(Void... voids) {
            try {
                InputStream input = getContentResolver().openInputStream(imageUri);
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                int n;
                while ((n = input.read(buffer)) != -1) {
                    bytes.write(buffer, 0, n);
                }
                input.close();

                // the file type as a file ending, from the MIME type or else from the name
                String mimeType = getContentResolver().getType(imageUri);
                String extension = mimeType == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType);
                if (extension == null || extension.equals(""))
                    extension = MimeTypeMap.getFileExtensionFromUrl(imageUri.toString());
                String imageType = "." + extension.toLowerCase();

                URL url = new URL("http://dm-server.example/DM/upload_image.php");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                String post_data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8") + "&" +
                        URLEncoder.encode("imageNumber", "UTF-8") + "=" + URLEncoder.encode(IMAGENUMBER, "UTF-8") + "&" +
                        URLEncoder.encode("imageType", "UTF-8") + "=" + URLEncoder.encode(imageType, "UTF-8") + "&" +
                        URLEncoder.encode("image", "UTF-8") + "=" + URLEncoder.encode(Base64.encodeToString(bytes.toByteArray(), Base64.DEFAULT), "UTF-8");

                bufferedWriter.write(post_data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                InputStream inputStream = httpURLConnection.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                while (bufferedReader.readLine() != null) { }
                bufferedReader.close();
                inputStream.close();
                httpURLConnection.disconnect();

                return true;
            } catch (Exception e) {
                e.getMessage();
                return false;
            }
        }

        @Override
        protected void onPostExecute(Boolean uploaded) {
            String message;
            if (uploaded)
                message = LANGUAGE.equals("ENGLISH") ? "Image uploaded" : "Imagen subida";
            else
                message = LANGUAGE.equals("ENGLISH") ? "Error uploading image" : "Error subiendo imagen";
            Toast.makeText(UploadImageActivity.this, message, Toast.LENGTH_LONG).show();

            // My profile closed itself to come here: open it again
            Intent intent = new Intent(UploadImageActivity.this, MyProfileActivity.class);
            intent.putExtra("USERNAME", USERNAME);
            intent.putExtra("LANGUAGE", LANGUAGE);
            startActivity(intent);
            finish();
        }
    }
}
