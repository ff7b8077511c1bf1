/*
 * Presents a two-language form for editing a user's profile, checks each field on the device, asks
 * for confirmation, and then posts the values to a server on a background thread. onCreate reads
 * the username and language from the launching intent, binds the views, fills the age spinner and
 * sets the label text. onSubmitButtonClick runs validateInputs and, if every check passes, shows a
 * Yes/No dialog whose Yes button calls update. update copies the form values into fields that
 * UpdateAction later reads off the UI thread, so those fields are filled before the thread starts.
 * The thread reports success or failure back on the UI thread and closes the screen only on
 * success.
 */
package com.example.jasmine.dominicanmeet;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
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

public class EditProfileActivity extends AppCompatActivity {

    //variables
    EditText password1Textbox,password2Textbox,firstNameTextBox,lastNameTextBox,cityTextbox,emailTextbox;
    TextView firstNameLabel,lastNameLabel,emailLabel,cityLabel,ageLabel,passwordLabel,reEnterPasswordLabel;
    Spinner sexCombobox,ageCombobox;
    Button submitButton;

    /**
     * Form values that update fills and UpdateAction reads from its own thread. USERNAME and
     * LANGUAGE come from the intent, and LANGUAGE picks the text of every label, dialog and toast.
     */
    String firstName,lastName,city,age,sex,email,password,password2,USERNAME,LANGUAGE,deviceSerial;
    ArrayAdapter<CharSequence> ageAdapter;

    String username;

    protected void onCreate (Bundle savedInstanceState){
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_edit_profile);
        //get from intent
        USERNAME = getIntent().getStringExtra("USERNAME");
        // Expected to be ENGLISH or SPANISH. The ternaries later in the class show Spanish text
        // for any value other than ENGLISH.
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");
        //clear variables
        city=lastName=firstName=deviceSerial=password2=password=email=age=sex="";

        //textboxes
        firstNameTextBox = findViewById(R.id.firstNameTextBox);
        lastNameTextBox = findViewById(R.id.lastNameTextBox);
        cityTextbox = findViewById(R.id.cityTextBox);
        ageCombobox = findViewById(R.id.ageCombobox);
        emailTextbox = findViewById(R.id.emailTextBox);
        password1Textbox = findViewById(R.id.passwordTextBox);
        password2Textbox = findViewById(R.id.reEnterPasswordTextBox);
        //labels
        firstNameLabel = findViewById(R.id.firstNameLabel);
        lastNameLabel = findViewById(R.id.lastNameLabel);
        emailLabel = findViewById(R.id.emailLabel);
        cityLabel = findViewById(R.id.cityLabel);
        ageLabel = findViewById(R.id.ageLabel);
        passwordLabel = findViewById(R.id.passwordLabel);
        reEnterPasswordLabel = findViewById(R.id.reEnterPasswordLabel);
        submitButton = findViewById(R.id.submitButton);
        //ages combobox
        ageAdapter = ArrayAdapter.createFromResource(this, R.array.ages, android.R.layout.simple_spinner_item);
        ageAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        ageCombobox.setAdapter(ageAdapter);
        ageCombobox.setSelection(0);

        // A language other than these two cases leaves every label and the button with the text
        // set by the layout.
        switch (LANGUAGE){
            case "ENGLISH":
                firstNameLabel.setText("First Name:");
                lastNameLabel.setText("Last Name");
                emailLabel.setText("Email:");
                cityLabel.setText("City:");
                ageLabel.setText("Age");
                passwordLabel.setText("Password:");
                reEnterPasswordLabel.setText("Password:");
                submitButton.setText("SUBMIT");
                break;
            case "SPANISH":
                //labels
                firstNameLabel.setText("Nombre:");
                lastNameLabel.setText("Apellido");
                emailLabel.setText("Correo Electronico:");
                cityLabel.setText("Ciudad:");
                ageLabel.setText("Edad");
                passwordLabel.setText("Contrasena:");
                reEnterPasswordLabel.setText("Contrasena:");
                //buttons
                submitButton.setText("ENTREGAR");
                break;
        }
    }

    //this function validates user inputs and asks user if info is correct... it update user
    public void onSubmitButtonClick (View view){
        // validateInputs shows its own toast for the first failing field, so a false result needs
        // no further message here and no dialog is shown.
        boolean validate = validateInputs();
        if(validate) {
            // One listener serves both dialog buttons; the which argument tells them apart.
            DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    switch (which) {
                        case DialogInterface.BUTTON_POSITIVE:
                            // update only starts the network thread and returns, so the dialog
                            // closes at once while the request is still running.
                            update();
                            dialog.dismiss();
                            break;
                        case DialogInterface.BUTTON_NEGATIVE:
                            dialog.dismiss();
                            break;
                    }
                }
            };

            String message = LANGUAGE.equals("ENGLISH") ? "Are you sure your information is correct?" : "Estas seguro la informacion es correcta";
            String ok = LANGUAGE.equals("ENGLISH") ? "Yes" : "Si";

            AlertDialog.Builder alertDialog =new AlertDialog.Builder(this);
            // With setCancelable(false), the back key or a tap outside cannot close the dialog, so
            // the user must pick Yes or No. The No label is the same in both languages.
            alertDialog.setMessage(message).setPositiveButton(ok, dialogClickListener)
                    .setNegativeButton("No", dialogClickListener).setCancelable(false).show();
        }
    }


    //this function validates all textbox inputs
    boolean validateInputs(){

        //validate first name
        if(firstNameTextBox.getText().toString().equals("")){
            // Fields are checked in a fixed order: first name, last name, city, email, password,
            // then the re-entered password. The first failing check shows one toast and returns
            // false, so the user fixes one problem at a time.
            String message = LANGUAGE.equals("ENGLISH") ? "Please enter a first name." : "Escribes tu nombre por favor.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(firstNameTextBox.getText().toString() == null){
            String message = LANGUAGE.equals("ENGLISH") ? "Please enter a first name." : "Escribes tu nombre por favor.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        // The limit is inclusive. A 30-character name passes and a 31-character name is rejected.
        if(firstNameTextBox.getText().toString().length() > 30){
            String message = LANGUAGE.equals("ENGLISH") ? "30 character max for first name." : "30 letras max por nombre.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        // Apostrophes are refused in the name fields, city, email and both passwords. UpdateAction
        // also doubles any apostrophe before sending.
        if(firstNameTextBox.getText().toString().contains("'")){
            String message = LANGUAGE.equals("ENGLISH") ? "No apostrophe allowed in first name." : "No apostrofos en nombre.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        //validate last name
        if(lastNameTextBox.getText().toString().equals("")){
            String message = LANGUAGE.equals("ENGLISH") ? "Please enter a last name." : "Escribes tu apellido.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(lastNameTextBox.getText().toString() == null){
            String message = LANGUAGE.equals("ENGLISH") ? "Please enter a last name." : "Escribes tu apellido.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(lastNameTextBox.getText().toString().length() > 30){
            String message = LANGUAGE.equals("ENGLISH") ? "30 character max for last name." : "30 letras max por apellido.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(lastNameTextBox.getText().toString().contains("'")){
            String message = LANGUAGE.equals("ENGLISH") ? "No apostrophe allowed in last name." : "No apostrofos en apellido.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        //validate city
        if(cityTextbox.getText().toString().equals("")){
            String message = LANGUAGE.equals("ENGLISH") ? "Please enter a city." : "Escribes tu ciudad.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(cityTextbox.getText().toString() == null){
            String message = LANGUAGE.equals("ENGLISH") ? "Please enter a city." : "Escribes tu ciudad.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        // City allows up to 50 characters, while the names and passwords allow 30.
        if(cityTextbox.getText().toString().length() > 50){
            String message = LANGUAGE.equals("ENGLISH") ? "50 character max for city." : "50 letras max por ciudad.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(cityTextbox.getText().toString().contains("'")){
            String message = LANGUAGE.equals("ENGLISH") ? "No apostrophe allowed in city" : "No apostrofos en ciudad.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        //validate email
        if(emailTextbox.getText().toString().equals("")){
            String message = LANGUAGE.equals("ENGLISH") ? "Please enter an email." : "Escribes tu correo electronico.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(emailTextbox.getText().toString() == null){
            String message = LANGUAGE.equals("ENGLISH") ? "Please enter an email." : "Escribes tu correo electronico.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        // The email only has to contain a dot and an @ somewhere, in any order. For example,
        // "a.b@c" passes, while "ab@c" fails at this dot check with the same "Invalid email"
        // message as a missing @.
        if(!emailTextbox.getText().toString().contains(".")){
            String message = LANGUAGE.equals("ENGLISH") ? "Invalid email." : "Correo electronico esta invalido.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(emailTextbox.getText().toString().contains("'")){
            String message = LANGUAGE.equals("ENGLISH") ? "No apostrophe allowed in email." : "No apostrofos en correo electronico.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(!emailTextbox.getText().toString().contains("@")){
            String message = LANGUAGE.equals("ENGLISH") ? "Invalid email." : "Correo electronico esta invalido.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        //validate password 1
        if(password1Textbox.getText().toString().equals("")){
            String message = LANGUAGE.equals("ENGLISH") ? "Please enter a password." : "Escribes una contrasena.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(password1Textbox.getText().toString() == null){
            String message = LANGUAGE.equals("ENGLISH") ? "Please enter a password." : "Escribes una contrasena.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(password1Textbox.getText().toString().length() > 30){
            String message = LANGUAGE.equals("ENGLISH") ? "30 character max for password." : "30 letras max por contrasena.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(password1Textbox.getText().toString().contains("'")){
            String message = LANGUAGE.equals("ENGLISH") ? "No apostrophe allowed in password." : "No apostrofos en contrasena.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        // Together with the maximum check above, this limits the password to 4 to 30 characters.
        // "abc" (3) is rejected and "abcd" (4) passes.
        if(password1Textbox.getText().toString().length() < 4){
            String message = LANGUAGE.equals("ENGLISH") ? "4 character minimum for password." : "4 letras min por contrasena.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        // The second box goes through the same checks as the first. A bad length or an apostrophe
        // in it is therefore reported before any mismatch.
        if(password2Textbox.getText().toString().equals("")){
            String message = LANGUAGE.equals("ENGLISH") ? "Please enter a password." : "Escribes tu contrasena.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(password2Textbox.getText().toString() == null){
            String message = LANGUAGE.equals("ENGLISH") ? "Please enter a password." : "Escribes tu contrasena.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(password2Textbox.getText().toString().length() > 30){
            String message = LANGUAGE.equals("ENGLISH") ? "30 character max for password." : "30 letras max por contrasena.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(password2Textbox.getText().toString().contains("'")){
            String message = LANGUAGE.equals("ENGLISH") ? "No apostrophe allowed in password." : "No apostrofos en contrasena.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        if(password2Textbox.getText().toString().length() < 4){
            String message = LANGUAGE.equals("ENGLISH") ? "4 character minimum for password." : "4 letras min por contrasena.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        // The comparison is exact and case-sensitive, so "Pass1" and "pass1" count as different.
        if(!password2Textbox.getText().toString().equals(password1Textbox.getText().toString())){
            String message = LANGUAGE.equals("ENGLISH") ? "Passwords do not match." : "Contrasenas no es lo mismo.";
            Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
            return false;
        }
        return true;
    }
    void update(){
        // The values are copied here on the UI thread because the EditText views are read on the
        // UI thread, and the background thread works only from these string fields.
        firstName = firstNameTextBox.getText().toString();
        lastName = lastNameTextBox.getText().toString();
        city = cityTextbox.getText().toString();
        // Takes the text of the selected spinner entry from the ages resource.
        age = ageCombobox.getSelectedItem().toString();
        email = emailTextbox.getText().toString();
        password = password1Textbox.getText().toString();
        // The device's build serial is sent along with the profile as deviceSerial.
        deviceSerial = Build.SERIAL;
        // A new thread is started on every confirmation. Android throws
        // NetworkOnMainThreadException for network calls made on the main thread.
        new UpdateAction().start();
    }

    //this inner class calls update_user.php
    class UpdateAction extends Thread{
        public void run(){
            try{

                //create connection and call update_user.php file
                URL url = new URL("http://profile-service.example/DM/update_user.php");
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                // POST with an output body. setDoOutput(true) is needed before getOutputStream can
                // be called.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setDoInput(true);


                OutputStream outputStream = connection.getOutputStream();
                BufferedWriter bufferedWriter = new BufferedWriter(new OutputStreamWriter(outputStream, "UTF-8"));
                // Builds a form-urlencoded body of key=value pairs joined by "&". Each part is
                // URL-encoded as UTF-8 after any apostrophe is doubled. For example, "O'Neil"
                // becomes "O''Neil" and then "O%27%27Neil", and "Ana Maria" becomes "Ana+Maria".
                // Age comes from the spinner resource and is encoded without the apostrophe step.
                String data =  URLEncoder.encode("firstName","UTF-8")+"="+ URLEncoder.encode(firstName.replace("'","''"),"UTF-8")+"&"+
                        URLEncoder.encode("lastName","UTF-8")+"="+ URLEncoder.encode(lastName.replace("'","''"),"UTF-8")+"&"+
                        URLEncoder.encode("email","UTF-8")+"="+ URLEncoder.encode(email.replace("'","''"),"UTF-8")+"&"+
                        URLEncoder.encode("city","UTF-8")+"="+ URLEncoder.encode(city.replace("'","''"),"UTF-8")+"&"+
                        URLEncoder.encode("age","UTF-8")+"="+ URLEncoder.encode(age,"UTF-8")+"&"+
                        URLEncoder.encode("username","UTF-8")+"="+ URLEncoder.encode(USERNAME.replace("'","''"),"UTF-8")+"&"+
                        URLEncoder.encode("password","UTF-8")+"="+ URLEncoder.encode(password.replace("'","''"),"UTF-8")+"&"+
                        URLEncoder.encode("deviceSerial","UTF-8")+"="+ URLEncoder.encode(deviceSerial.replace("'","''"),"UTF-8");
                // The whole body is written and the streams are closed before the response is
                // requested, so the request is complete before reading starts.
                bufferedWriter.write(data);
                bufferedWriter.flush();
                bufferedWriter.close();
                outputStream.close();

                //retrieve data
                String result = "";
                String line = "";
                // getInputStream waits for the server's reply. For HTTP error statuses
                // HttpURLConnection throws an IOException here, which sends control to the catch
                // block.
                InputStream inputStream = connection.getInputStream();
                // The reply is decoded as ISO-8859-1, and its lines are joined into result without
                // line separators.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream,"iso-8859-1"));
                while((line = bufferedReader.readLine())!=null){
                    result+=line;
                }
                bufferedReader.close();
                inputStream.close();
                connection.disconnect();

                // the update is stored: say so and close
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        String message = LANGUAGE.equals("ENGLISH") ? "Profile Updated." : "Perfil Actualizado.";
                        Toast.makeText(EditProfileActivity.this, message, Toast.LENGTH_LONG).show();
                        // Closes this screen and returns the user to the activity that opened it.
                        finish();
                    }
                });
            } catch (Exception exception){
                exception.getMessage();
                // Any exception from building the URL, connecting, writing or reading ends up
                // here. The user sees an untranslated "Error" toast, and the activity stays open
                // so the form can be submitted again.
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        Toast.makeText(EditProfileActivity.this, "Error", Toast.LENGTH_LONG).show();
                    }
                });
            }//end of try catch
        }//end of thread method
    }//end of inner class

}//end of class
