/*
 * Drives a paid-subscription screen: it looks up the user's sex and the two product IDs on the
 * server, picks a product, price and label from them, then starts an in-app purchase with the
 * billing library. The chain is strictly sequential: onCreate starts GetUserSexTask, whose
 * onPostExecute starts DownloadProductsTask, which finally creates and initializes bp; the pay
 * button only works after that. On a completed purchase, DeleteOldPaymentTask runs and then
 * AddPaymentAction records the amount, while GetEmailTask fetches the address that SendEmailTask
 * mails a receipt to. The tasks pass results to each other through the activity's fields (sex,
 * product, PAYMENT_AMOUNT, EMAIL) rather than through return values.
 */
package com.example.jasmine.dominicanmeet;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.Constants;
import com.anjlab.android.iab.v3.TransactionDetails;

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

public class PaymentActivity extends AppCompatActivity implements BillingProcessor.IBillingHandler {

    TextView paymentLabel;
    Button payButton;
    /**
     * Stays null until DownloadProductsTask finishes, so every use must tolerate that window.
     */
    BillingProcessor bp;
    String USERNAME;
    String LANGUAGE;
    /**
     * Holds the server's value, or "" if the lookup failed; only the exact value "F" selects the
     * female product and price.
     */
    String sex;
    /**
     * Set to 1 for the female product and 5 otherwise; AddPaymentAction and the receipt email both
     * read it.
     */
    int PAYMENT_AMOUNT;
    /**
     * Filled by GetEmailTask; "" means no receipt is sent.
     */
    String EMAIL;
    /**
     * Starts empty and only gets a product ID once DownloadProductsTask's onPostExecute runs.
     */
    String product;
    String maleProduct;
    String femaleProduct;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_payment);

        // getStringExtra returns null when the extra is absent; LANGUAGE must be present because a
        // switch on a null String throws.
        USERNAME = getIntent().getStringExtra("USERNAME");
        LANGUAGE = getIntent().getStringExtra("LANGUAGE");
        product = "";
        sex = "";
        paymentLabel = findViewById(R.id.paymentLabel);
        payButton = findViewById(R.id.payButton);

        // Starts the lookup chain; the label, product and billing processor are set later, once
        // both background requests have finished.
        new GetUserSexTask().execute();

        // Only the exact strings "ENGLISH" and "SPANISH" change the button text; any other value
        // keeps the text from the layout.
        switch(LANGUAGE){
            case "ENGLISH":
                payButton.setText("PAY NOW");
                break;
            case "SPANISH":
                payButton.setText("PAGAR AHORA");
                break;
            default:
                break;
        }
    }

    @Override
    public void onProductPurchased(String productId, TransactionDetails details) {
        Toast.makeText(PaymentActivity.this, "Subscription purchased", Toast.LENGTH_LONG).show();
        // Both tasks are started before finish(), so they keep running after the screen closes and
        // still read this instance's fields.
        new DeleteOldPaymentTask().execute();
        new GetEmailTask().execute();
        finish();
    }
    @Override
    public void onPurchaseHistoryRestored() {}
    @Override
    public void onBillingError(int errorCode, Throwable error) {
        // Every listed code and the default just break, so no billing error gives the user any
        // feedback here.
        switch(errorCode){
            case Constants.BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
                break;
            case Constants.BILLING_ERROR_FAILED_LOAD_PURCHASES:
                break;
            case Constants.BILLING_ERROR_FAILED_TO_INITIALIZE_PURCHASE:
                break;
            case Constants.BILLING_ERROR_INVALID_SIGNATURE:
                break;
            case Constants.BILLING_ERROR_LOST_CONTEXT:
                break;
            case Constants.BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
                break;
            case Constants.BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
                break;
            case Constants.BILLING_ERROR_INVALID_MERCHANT_ID:
                break;
            case Constants.BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
                break;
            case Constants.BILLING_RESPONSE_RESULT_ERROR:
                break;
            case Constants.BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
                break;
            default:
                break;
        }
    }
    @Override
    public void onBillingInitialized() {
        // Called by the library after bp.initialize() in DownloadProductsTask.
        Toast.makeText(this, "Billing Initialized", Toast.LENGTH_SHORT).show();
    }

    /**
     * Posts the username and stores the returned sex in the sex field, then hands off to
     * DownloadProductsTask.
     */
    class GetUserSexTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL("http://api.matchapp.example/DM/get_user_sex.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter
                        (new OutputStreamWriter(outputStream, "UTF-8"));

                // Builds a form body such as username=O%27%27Neil: apostrophes are doubled first
                // (O'Neil becomes O''Neil), and only then is the value URL-encoded.
                String senderUsername = URLEncoder.encode("username", "UTF-8")+"="+
                        URLEncoder.encode(USERNAME.replace("'", "''")
                                , "UTF-8");

                writer.write(senderUsername);
                writer.flush();
                writer.close();
                outputStream.close();
                InputStream inputStream = conn.getInputStream();
                // The response is decoded as ISO-8859-1, and the lines are joined with no
                // separator between them.
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String returnedResult="";
                String line;
                while((line=bufferedReader.readLine ())!=null){
                    returnedResult+=line;
                }

                bufferedReader.close();
                inputStream.close();
                conn.disconnect();

                // Expects {"sex":[{"sex":...}]} and reads only the first row; any network or JSON
                // failure is swallowed and leaves sex as "".
                JSONObject jObj=new JSONObject(returnedResult);
                JSONArray jArray = jObj.getJSONArray("sex");
                JSONObject row = jArray.getJSONObject(0);
                sex = row.getString("sex");

            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void s) {
            // Runs even if the lookup failed, so with sex left as "" the male product and price
            // are chosen.
            new DownloadProductsTask().execute();
        }
    }

    /**
     * Fetches the male and female product IDs, then chooses the label, price and product, and
     * creates the billing processor.
     */
    class DownloadProductsTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected void onPreExecute(){
            // Reset to "" on the UI thread so that a failed download leaves empty IDs rather than
            // nulls.
            femaleProduct = "";
            maleProduct = "";
        }
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL("http://api.matchapp.example/DM/get_products.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter
                        (new OutputStreamWriter(outputStream, "UTF-8"));

                String senderUsername = URLEncoder.encode("username", "UTF-8")+"="+
                        URLEncoder.encode(USERNAME.replace("'", "''")
                                , "UTF-8");

                writer.write(senderUsername);
                writer.flush();
                writer.close();
                outputStream.close();
                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String returnedResult="";
                String line;
                while((line=bufferedReader.readLine ())!=null){
                    returnedResult+=line;
                }

                bufferedReader.close();
                inputStream.close();
                conn.disconnect();

                // Expects {"products":[{"maleProduct":...,"femaleProduct":...}]}; only the first
                // array element is read.
                JSONObject jObj=new JSONObject(returnedResult);
                JSONArray jArray = jObj.getJSONArray("products");
                JSONObject products = jArray.getJSONObject(0);
                maleProduct = products.getString("maleProduct");
                femaleProduct = products.getString("femaleProduct");

            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }
        @Override
        protected void onPostExecute(Void result){
            // For example, sex "F" with LANGUAGE "SPANISH" gives the Spanish female label, amount
            // 1 and femaleProduct; sex "" with "ENGLISH" gives paymentLabel, 5 and maleProduct.
            // The two branches test different languages, so an unknown language such as "FRENCH"
            // shows the Spanish label for "F" but the English label otherwise.
            if(sex.equals("F")){
                if(LANGUAGE.equals("ENGLISH")){
                    paymentLabel.setText(getResources().getText(R.string.femalePaymentLabel));
                }else{
                    paymentLabel.setText(getResources().getText(R.string.femalePaymentLabelSpanish));
                }
                PAYMENT_AMOUNT = 1;
                product = femaleProduct;
            }else{
                if(LANGUAGE.equals("SPANISH")){
                    paymentLabel.setText(getResources().getText(R.string.paymentLabelSpanish));
                }else{
                    paymentLabel.setText(getResources().getText(R.string.paymentLabel));
                }
                PAYMENT_AMOUNT = 5;
                product = maleProduct;
            }
            // Created only here, after the product is chosen, with this activity as the billing
            // handler; initialize() leads to the onBillingInitialized callback.
            bp = BillingProcessor.newBillingProcessor(PaymentActivity.this, getResources().getString(R.string.google_license_key), PaymentActivity.this);
            bp.initialize();
        }
    }


    /**
     * Has the signature of a View click handler. A click before bp exists throws inside the try
     * and is caught, so the user only sees the "Payment Initiated" toast.
     */
    public void onPayNowButtonClick(View v){
        try {
            Toast.makeText(PaymentActivity.this, "Payment Initiated", Toast.LENGTH_LONG).show();
            // First checks that the device's billing service is reachable, and then that bp
            // supports one-time purchases, before purchasing the chosen product.
            if (BillingProcessor.isIabServiceAvailable(PaymentActivity.this)) {
                if (bp.isOneTimePurchaseSupported()) {
                    bp.purchase(PaymentActivity.this, product);
                } else {
                    Toast.makeText(PaymentActivity.this, "One Time Purchase Not Supported", Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(PaymentActivity.this, "Billing Service Unavailable", Toast.LENGTH_LONG).show();
            }
        }catch(Exception e){
            e.getMessage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Any result other than RESULT_OK, including a cancel, takes the else branch and closes
        // the screen.
        if (resultCode == Activity.RESULT_OK) {

            // onActivityResult runs on the main thread, so runOnUiThread runs this runnable right
            // away.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PaymentActivity.this, "Subscription purchased", Toast.LENGTH_LONG).show();
                    // Does the same recording and email steps as onProductPurchased.
                    new DeleteOldPaymentTask().execute();
                    new GetEmailTask().execute();
                    finish();
                    // A toast still appears after finish(), so the user sees both messages.
                    Toast.makeText(PaymentActivity.this, "Messaging Access Purchased", Toast.LENGTH_LONG).show();
                finish();
                }
            });
            super.onActivityResult(requestCode, resultCode, data);
        }
        else {

            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(PaymentActivity.this, "Something went wrong", Toast.LENGTH_LONG).show();
                    finish();
                }
            });
        }
    }

    @Override
    public void onDestroy() {
        // bp is null if DownloadProductsTask never completed, so release only happens when it was
        // created.
        if (bp != null)
            bp.release();
        super.onDestroy();
    }

    /**
     * A plain Thread is used because it is started from onPostExecute on the main thread, and the
     * network call must run off that thread.
     */
    class AddPaymentAction extends Thread {
        @Override
        public void run() {
            try {
                URL url = new URL("http://api.matchapp.example/DM/add_payment.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter
                        (new OutputStreamWriter(outputStream, "UTF-8"));

                String senderUsername = URLEncoder.encode("username", "UTF-8")+"="+
                        URLEncoder.encode(USERNAME.replace("'", "''")
                                , "UTF-8");
                // The amount is the integer price as text, for example "5".
                String amount = URLEncoder.encode("amount", "UTF-8")+"="+
                        URLEncoder.encode(Integer.toString(PAYMENT_AMOUNT)
                                , "UTF-8");

                // Sends a body such as username=alice&amount=5; the response is read and then
                // discarded.
                writer.write(senderUsername + "&" + amount);
                writer.flush();
                writer.close();
                outputStream.close();
                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String returnedResult="";
                String line;
                while((line=bufferedReader.readLine ())!=null){
                    if(!line.equals(null)) {
                        returnedResult += line;
                    }
                }

                bufferedReader.close();
                inputStream.close();
                conn.disconnect();

            } catch (Exception e) {
                e.getMessage();
            }
        }
    }

    /**
     * Removes the user's earlier payment record on the server, then triggers AddPaymentAction.
     */
    class DeleteOldPaymentTask extends AsyncTask<Void, Void, Void>{
        @Override
        protected void onPreExecute() {

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL("http://api.matchapp.example/DM/delete_payment.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter
                        (new OutputStreamWriter(outputStream, "UTF-8"));

                String senderUsername = URLEncoder.encode("username", "UTF-8")+"="+
                        URLEncoder.encode(USERNAME.replace("'", "''")
                                , "UTF-8");

                writer.write(senderUsername);
                writer.flush();
                writer.close();
                outputStream.close();
                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String returnedResult="";
                String line;
                while((line=bufferedReader.readLine ())!=null){
                    if(!line.equals(null)) {
                        returnedResult += line;
                    }
                }

                bufferedReader.close();
                inputStream.close();
                conn.disconnect();

            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Because it starts here, the new payment is only posted after the delete request has
            // finished or failed.
            AddPaymentAction addPaymentAction = new AddPaymentAction();
            addPaymentAction.start();
        }
    }

    /**
     * Sends the purchase receipt to EMAIL, in the language chosen by LANGUAGE.
     */
    class SendEmailTask extends AsyncTask<Void, Void, Void>{

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                String emailText, emailSubject, emailBody, amountString, yearFromNowString;
                // Any value other than "ENGLISH" gets the Spanish text.
                if(LANGUAGE.equals("ENGLISH")){
                    emailSubject = "Dominican Meet Payment Receipt";
                    emailText = "Thank you for your transaction. ";
                    emailBody = "Payment Amount: ";
                    amountString = "You now have access to Messaging for ";
                    yearFromNowString = "1 year from the date of this email.";
                }else{
                    emailSubject = "Factura De Pago De Dominican Meet";
                    emailText = "Gracias por tu negocio. ";
                    emailBody = "Cantidad De Pago: ";
                    amountString = "Ahora te puedes usar mensajeria por ";
                    yearFromNowString = "un ano desde la fecha de esta correo electronico.";
                }
                GMailSender sender = new GMailSender("receipts@mailer.example", "YOUR_EMAIL_PASSWORD");
                // With English and amount 5, the body reads "Thank you for your transaction. ", a
                // newline, " Payment Amount: 5.", a newline, and then the one-year access
                // sentence.
                sender.sendMail(emailSubject,
                        emailText + "\n " + emailBody + Integer.toString(PAYMENT_AMOUNT) + "." + "\n " + amountString + yearFromNowString,
                        "receipts@mailer.example",
                        EMAIL);
            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }
    }

    /**
     * Looks up the user's email address and starts SendEmailTask only if one was found.
     */
    class GetEmailTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Reset before the request, so a failed lookup leaves "" and the email is skipped.
            EMAIL = "";
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                URL url = new URL("http://api.matchapp.example/DM/get_email.php");
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                conn.setDoInput(true);
                OutputStream outputStream = conn.getOutputStream();
                BufferedWriter writer = new BufferedWriter
                        (new OutputStreamWriter(outputStream, "UTF-8"));

                // Unlike the other requests, the username is URL-encoded without doubling
                // apostrophes.
                String senderUsername = URLEncoder.encode("username", "UTF-8")+"="+
                        URLEncoder.encode(USERNAME
                                , "UTF-8");

                writer.write(senderUsername);
                writer.flush();
                writer.close();
                outputStream.close();
                InputStream inputStream = conn.getInputStream();
                BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream, "iso-8859-1"));
                String returnedResult="";
                String line;
                while((line=bufferedReader.readLine ())!=null){
                    // A line that is exactly "null" is dropped, so a bare null response becomes
                    // "", the JSON parse throws, and EMAIL stays "".
                    if(!line.equals("null") && !line.equals(null)) {
                        returnedResult += line;
                    }
                }

                bufferedReader.close();
                inputStream.close();
                conn.disconnect();
                // Expects {"email":[{"email":...}]} and uses only the first row.
                JSONObject jObj=new JSONObject(returnedResult);
                JSONArray jArray = jObj.getJSONArray("email");
                JSONObject row = jArray.getJSONObject(0);
                EMAIL = row.getString("email");

            } catch (Exception e) {
                e.getMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // Only a non-empty address leads to a receipt, so lookup failures quietly send
            // nothing.
            if(!EMAIL.equals("")){
                new SendEmailTask().execute();
            }
        }
    }

}
