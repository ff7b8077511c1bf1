package com.example.jasmine.dominicanmeet;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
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

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchMainActivity extends AppCompatActivity {
    String USERNAME, LANGUAGE, SEX, CITY;
    TextView sexLabel, cityLabel;
    Spinner sexCombobox;
    EditText cityTextbox;
    Button searchButton;
    ListView searchResultsList;
    ArrayList<String> usernames, results;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search_main);

        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");

        sexLabel = findViewById(R.id.sexLabel);
        cityLabel = findViewById(R.id.cityLabel);
        cityTextbox = findViewById(R.id.cityTextbox);
        searchButton = findViewById(R.id.searchButton);
        searchResultsList = findViewById(R.id.searchResultsList);

        sexCombobox = findViewById(R.id.sexCombobox);
        ArrayAdapter<CharSequence> sexAdapter = ArrayAdapter.createFromResource(this,
                R.array.sex, android.R.layout.simple_spinner_item);
        sexAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        sexCombobox.setAdapter(sexAdapter);

        switch (LANGUAGE){
            case "ENGLISH":
                sexLabel.setText("Sex:");
                cityLabel.setText("City:");
                cityTextbox.setHint("Enter city here");
                searchButton.setText("SEARCH");
                break;
            case "SPANISH":
                sexLabel.setText("Sexo:");
                cityLabel.setText("Ciudad:");
                cityTextbox.setHint("Escribes ciudad aqui");
                searchButton.setText("BUSCAR");
                break;
        }

        searchResultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(SearchMainActivity.this, ViewProfileActivity.class);
                intent.putExtra("USERNAME", USERNAME);
                intent.putExtra("LANGUAGE", LANGUAGE);
                intent.putExtra("TARGETUSER", usernames.get(position));
                startActivity(intent);
            }
        });
    }

    public void onSearchButtonClick(View view){
        SEX = sexCombobox.getSelectedItem().toString();
        CITY = cityTextbox.getText().toString();
        new SearchTask().execute();
    }

    class SearchTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            usernames = new ArrayList<>();
            results = new ArrayList<>();
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                URL url = new URL("http://dm-server.example/DM/search_users.php");
                HttpURLConnection httpURLConnection = (HttpURLConnection) url.openConnection();
                httpURLConnection.setRequestMethod("POST");
                httpURLConnection.setDoOutput(true);
                httpURLConnection.setDoInput(true);

                OutputStream outputStream = httpURLConnection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                String post_data = URLEncoder.encode("username", "UTF-8") + "=" + URLEncoder.encode(USERNAME.replace("'", "''"), "UTF-8") + "&" +
                        URLEncoder.encode("sex", "UTF-8") + "=" + URLEncoder.encode(SEX, "UTF-8") + "&" +
                        URLEncoder.encode("city", "UTF-8") + "=" + URLEncoder.encode(CITY.replace("'", "''"), "UTF-8");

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

                JSONArray array = new JSONObject(result).getJSONArray("users");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject user = array.getJSONObject(i);
                    usernames.add(user.getString("username"));
                    results.add(user.getString("username") + ", " + user.getString("age") + ", " + user.getString("city"));
                }
            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            searchResultsList.setAdapter(new ArrayAdapter<>(SearchMainActivity.this,
                    android.R.layout.simple_list_item_1, results));
            if (results.size() == 0) {
                String message = LANGUAGE.equals("ENGLISH") ? "No members found" : "No se encontraron miembros";
                Toast.makeText(SearchMainActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
